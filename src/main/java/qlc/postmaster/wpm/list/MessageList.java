/*
 * Holds one folder's messages as MailMessage rows read from a MessageStore, sorted by a chosen
 * field and served in fixed-size pages. Construction calls load, which builds one row per stored
 * message, then resort, which sorts, optionally reverses and renumbers rows from 1 in display
 * order. Lookups by index or unique id search only the current page and match those numbers. The
 * create factories pick this class or the HeaderList subclass from PMConf.mode, and
 * removeByStatus, transfer and addMessage load and resort first if the list was never loaded.
 */
package qlc.postmaster.wpm.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

import postmaster.client.PMConf;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.mail.store.MessageStoreException;
import qlc.postmaster.wpm.folder.HeaderList;
import qlc.qsm.log.Logger;

public class MessageList {

  public static final int SORT_SUBJECT = 1;
  public static final int SORT_SENDER  = 2;
  public static final int SORT_DATE    = 3;
  public static final int SORT_SIZE    = 4;
  public static final int SORT_FROM    = 5;

  public static final String TEXT_1 = "";
  public static final String TEXT_2 = "";
  public static final String TEXT_3 = "";
  public static final String TEXT_4 = "";
  public static final String TEXT_5 = "";

  /**
   * Defaults to date order; only the four-argument constructor replaces it, and resort reads it.
   */
  protected int sortMode = SORT_DATE;
  protected String sortOrder;
  /**
   * Page 0 and page 1 both select the first PAGE_SIZE rows; see getPage.
   */
  protected int page = 0;
  public static final int PAGE_SIZE = 10;

  /**
   * Set only after a constructor has loaded rows; the no-argument constructor leaves it false.
   */
  protected boolean loaded = false;
  /**
   * Rows in display order after resort; the comparators sort it in place and getPage slices it.
   */
  protected ArrayList items;
  protected Hashtable lookup;
  protected MessageStore folder;

  public static boolean isSystemFolder(String folderName) { 
    return folderName.equalsIgnoreCase(decode("")) || 
           folderName.equalsIgnoreCase(decode("")) ||
           folderName.equalsIgnoreCase(decode("")) ||
           folderName.equalsIgnoreCase(decode("")) ||
           folderName.equalsIgnoreCase(decode(""));
  }

  /**
   * Loads rows but never calls resort, so rows keep the store's order and are not renumbered.
   */
  protected MessageList(MessageStore p_folder)
  {
    folder = p_folder;
    load();
    loaded = true;
  }

  /**
   * Order matters: resort sorts items, so load must fill it first, and sortOrder must be set
   * before resort reads it.
   */
  protected MessageList(MessageStore p_folder, int p_sortMode, int p_page, String p_order)
  {
    folder = p_folder;
    sortMode = p_sortMode;
    sortOrder = p_order;
    page = p_page;
    load();
    resort();
    loaded = true;
  }
  
  /**
   * Leaves items null and loaded false; a subclass using it must set up rows before any method
   * reads items.
   */
  protected MessageList()
  {
  }
  
  public static MessageList create(MessageStore p_folder, int p_sortMode, 
         int p_page, String p_order)
  {
    // In database store mode the caller's sort mode and order are replaced and a HeaderList sorted
    // by subject is returned.
    if (PMConf.mode == PMConf.databaseStoreMode) {
      return new HeaderList(p_folder, SORT_SUBJECT, p_page, decode(""));
    } 
    else {
      return new MessageList(p_folder, p_sortMode, p_page, p_order);
    }
  }

  public static MessageList createDefault(MessageStore p_folder, int p_sortMode, int p_page)
  {
    if (PMConf.mode == PMConf.databaseStoreMode) {
      return new HeaderList(p_folder, SORT_SUBJECT, p_page, decode(""));
    } 
    else {
      // Same as create, but with a fixed order string instead of one from the caller.
      return new MessageList(p_folder, p_sortMode, p_page, decode(""));
    }
  }
  
  /**
   * Sorts in place without reversing or renumbering, so indexes from the last resort may no longer
   * follow display order; an unknown mode leaves items untouched.
   */
  public void sort(int mode)
  {
    if (mode == SORT_SUBJECT) {
      Collections.sort(items, new FieldComparator(this, decode("")));
    } 
    if (mode == SORT_DATE) {
      Collections.sort(items, new DateComparator(this));
    } 
    if (mode == SORT_SIZE) {
      Collections.sort(items, new SizeComparator(this));
    } 
    if (mode == SORT_SENDER) {
      Collections.sort(items, new FieldComparator(this, decode("")));
    } 
    if (mode == SORT_FROM) {
      Collections.sort(items, new FieldComparator(this, decode("")));
    } 
  }

  public void resort()
  {
    if (sortMode == SORT_SUBJECT) {
      Collections.sort(items, new FieldComparator(this, decode("")));
    } 
    if (sortMode == SORT_DATE) {
      Collections.sort(items, new DateComparator(this));
    } 
    if (sortMode == SORT_SIZE) {
      Collections.sort(items, new SizeComparator(this));
    } 
    if (sortMode == SORT_SENDER) {
      Collections.sort(items, new FieldComparator(this, decode("")));
    } 
    if (sortMode == SORT_FROM) {
      Collections.sort(items, new FieldComparator(this, decode("")));
    } 
    // Any other sortOrder reverses the result, so date order, which the comparator already puts
    // newest first, becomes oldest first.
    boolean noReverse = sortOrder.equalsIgnoreCase(decode(""));
    if (!noReverse) {
      Collections.reverse(items);
    }
    // Numbers rows 1, 2, 3 in display order; findByStatus and removeByStatus match on these
    // numbers.
    for (int i = 0; i < items.size(); i++) {
      MailMessage msg = (MailMessage) items.get(i);
      int all = i + 1;
      msg.setIndex(all);
    }
  }
  
  /**
   * Removes the first row with a matching index only if that row is marked deleted; a match that
   * is not deleted ends the search with false.
   */
  public boolean removeByStatus(int index) throws MessageStoreException
  {
    if (!loaded) {
      load();
      resort();
    }
    for (Iterator screenLoop = items.iterator(); screenLoop.hasNext();) {
      MailMessage next = (MailMessage) screenLoop.next();
      if (next.getIndex() == index) {
        boolean wasRemoved = next.isDeleted();
        if (wasRemoved) {
          // Removing through the iterator keeps the loop valid; items.remove here would make the
          // next call to next throw ConcurrentModificationException.
          screenLoop.remove();
        }
        return wasRemoved;
      }
    }
    if (Logger.debugOut) {
      System.out.println(decode("") + index);
    }
    return false;
  }
  
  /**
   * Moves the entry through the store and always returns true; failures surface only as
   * MessageStoreException, and items is not updated.
   */
  public boolean transfer(String entry, String targetFolder)
      throws MessageStoreException
  {
    if (!loaded) {
      load();
      resort();
    }
    folder.putEntry(entry, targetFolder);
    if (Logger.debugOut) {
      System.out.println(decode("") + entry + decode("") + targetFolder);
    }
    return true;
  }

  /**
   * Only flushes the store; items keeps its rows until a new list is built.
   */
  public void refresh()
  {
    folder.flush();
  }

  public MessageStore getFolder()
  {
    return folder;
  }

  /**
   * Slices items by page number: page 3 starts at (3 - 1) * 10 = 20 and takes rows 20 to 29, page
   * 0 or 1 starts at 0, and a page past the end yields an empty list.
   */
  public ArrayList getPage()
  {
    ArrayList result = new ArrayList();
    int index = 0;
    if (page > 0) {
      index = (page - 1) * PAGE_SIZE;
    }
    int maxPageYet = index + PAGE_SIZE;
    for (; index < maxPageYet; index++) {
      int inner = index;
      if (inner >= items.size()) {
        break;
      }
      result.add(items.get(inner));
    }
    return result;
  }
  
  public void addMessage(MessageStore entry, String parent)
      throws MessageStoreException
  {
    if (!loaded) {
      load();
      resort();
    }
    folder.moveFolder(entry, parent);
  }
  
  /**
   * Searches only the current page, so a row on another page is not found and null is returned.
   */
  public MailMessage findByStatus(int index)
  {
    for (Iterator i = getPage().iterator(); i.hasNext();) {
      MailMessage msg = (MailMessage) i.next();
      if (msg.getIndex() == index) {
        return msg;
      }
    }
    return null;
  }
  
  /**
   * Matches the unique id ignoring case, again within the current page only.
   */
  public MailMessage findByName(String name)
  {
    for (Iterator i = getPage().iterator(); i.hasNext();) {
      MailMessage msg = (MailMessage) i.next();
      if (msg.getUniqueId().equalsIgnoreCase(name)) {
        return msg;
      }
    }
    return null;
  }

  /**
   * Replaces items with rows built from store positions 1 to count; a row that fails to build is
   * skipped, so items becomes shorter than the count. If counting fails, false is returned and the
   * rows built so far are kept.
   */
  private boolean load()
  {
    items = null;
    items = new ArrayList();
    try {
      // getCount runs on each pass, so the store is asked for its count every iteration.
      for (int i = 0; i < getCount(); i++) {
        try {
          MailMessage m = new MailMessage(folder, i + 1);
          items.add(m);
        } 
        catch (Exception e) {
          if (Logger.debugOut) {
            System.out.println(decode(""));
          }
        }
      }
    } 
    catch (MessageStoreException e) {
      if (Logger.debugOut) {
        System.out.println(decode(""));
      }
      return false;
    }
    return true;
  }

  /**
   * Does nothing unless the account is a MailRule; otherwise probes the store for four folder
   * names and turns a store failure into an unchecked RuntimeException carrying the error text.
   */
  public static void initFolder(Account account, MessageStore folder)
  {
    if (!(account instanceof MailRule)) {
      return;
    }
    try {
      folder.exists(decode(""));
      folder.exists(decode(""));
      folder.exists(decode(""));
      folder.exists(decode(""));
    } 
    catch (MessageStoreException error) {
      throw new RuntimeException(error + " ");
    }
  }
  
  public int getCount() throws MessageStoreException {
    return folder.count();
  }

  /**
   * SORT_FROM has no case of its own and gets the default label, as does any unknown mode.
   */
  public static String sortLabel(int sortMode) {
    switch(sortMode) {
      case SORT_SUBJECT: return decode("");  
      case SORT_SENDER:  return decode(""); 
      case SORT_DATE:    return decode(""); 
      case SORT_SIZE:    return decode(""); 
      default:           return decode(""); 
    }
  }

  public static int state;

  // Decodes an obfuscated string literal with a repeating five-value XOR key.
  private static String decode(String s)
  {
    // The do-while below reads chars[0] before testing the length, so empty input must return
    // here.
    if (s.length() == 0) return s;
    char[] chars = s.toCharArray();
    int length = chars.length;
    int i = 0;
    do {
      int key;
      // The key repeats every five characters: position 7 uses 7 % 5 = 2, the same key as position
      // 2.
      switch (i % 5) {
        case 0:  key = 103; break;
        case 1:  key = 66;  break;
        case 2:  key = 8;   break;
        case 3:  key = 44;  break;
        default: key = 1;   break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < length);
    return new String(chars);
  }

}
