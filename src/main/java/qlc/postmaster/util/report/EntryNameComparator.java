/*
 * Builds a plain-text report of the accounts held by the registered MailStore, in two passes that
 * share instance fields. isEnabled turns each account into a tab-separated string of tagged fields
 * and stores it in the properties object under a prefix plus the account name. It also stores one
 * sorted, tab-joined name list per category, and last the default rule's settings under a key of
 * their own. reset then walks those lists, splits each stored entry back into tags and values,
 * copies them into the String fields and prints one block per entry, calling writeList to add
 * database rows for some rules. printReport sets the writer and runs the two passes in that order,
 * so reset reads what isEnabled has just stored.
 */
package qlc.postmaster.util.report;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.database.PostmasterDatabase;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.Mailing;
import qlc.postmaster.store.MailStore;
import qlc.qsm.QSMConf;
import qlc.qsm.config.Element;
import qlc.qsm.util.Utils;

/*************************************************************************
 * Writes a text {@link Report} of the rules, mailings and accounts.
********************************************************************** 2 */
@SuppressWarnings("unchecked")
public class EntryNameComparator implements Report
{
   /**
    * Replaced by a new object on each isEnabled call and read only by reset. It holds the
    * per-account entry strings, the category name lists and the default-rule entry, which are told
    * apart only by their decoded key prefixes.
    */
   Properties properties = null;
   /**
    * Holds the title of the entry reset is printing. The write methods also use it as scratch
    * space for joining white and black lists, so each of them overwrites it, and writeList
    * receives whatever value reset last parsed into it.
    */
   private String title = null;
   private String subtitle = null;
   private String description = null;
   private String summary = null;
   /**
    * These display fields keep their value from one entry to the next and from one section to the
    * next. An entry that lacks a tag prints whatever an earlier entry set, and a field never set
    * prints as "null" through string concatenation.
    */
   private String firstLine = null;
   private String secondLine = null;
   private String thirdLine = null;
   private String footer = null;
   private String header = null;
   private String footerNote = null;
   private String date = null;
   private String email = null;
   private String startDate = null;
   private String endDate = null;
   private String location = null;
   private String shortCode = null;
   private String longCode = null;
   private String shortText = null;
   private String longText = null;
   private String contact = null;
   private String phone = null;
   private String status = null;
   /**
    * Reused for several values in turn: a category's name list, then each entry's stored string
    * inside reset, and the account name inside the write methods.
    */
   private String currentKey = "";
   private String currentLine = "";
   private String currentTag = "";
   private String currentValue = "";
   /**
    * Set by printReport. reset and writeList print only through this field, so neither can produce
    * output before a writer has been stored here.
    */
   private PrintWriter writer = null;
   private Element element = null;
   private Enumeration enumeration = null;
   /**
    * A new buffer is built by each write method for the entry being serialized and emptied once
    * the entry is stored.
    */
   private StringBuffer buffer = null;
   /**
    * Position of the tag marker in the current field token: text before it is the tag and text
    * after it is the value.
    */
   private int colonIndex = -1;
   private int tabCount = 0;
   /**
    * The tab goes both between the fields of one entry and between the names of a list. reset
    * splits on it with StringTokenizer, so a name or value containing a tab would be read back as
    * extra tokens.
    */
   private final String separator = "\t";
   /**
    * Cleared at the start of each report section and set after each printed entry, so a section
    * that prints no entry gets a placeholder line instead.
    */
   boolean wroteSection = false;
   /**
    * Splits one stored entry into its field tokens, while keyTokens walks the names of the list
    * that leads to the entry.
    */
   private StringTokenizer valueTokens = null;
   private StringTokenizer keyTokens = null;
   /**
    * Cleared after the mailing list is stored; the name lists themselves are built in local sets
    * inside isEnabled.
    */
   private SortedSet sortedKeys = new TreeSet();
   /**
    * Shared by the three list-building steps in isEnabled. It is emptied after each list is stored
    * so names do not carry over from one category into the next.
    */
   private StringBuffer valueBuffer = new StringBuffer();
   /**
    * Shared iterator over whichever sorted set isEnabled is joining at that moment.
    */
   private Iterator iterator = null;
   /**
    * Supplies split and replaceString, which reset uses to reshape date values and text values.
    */
   private Utils utils = new Utils();

   /*******************************************************************
    * Sorts the entries and then calls {@link #reset}.
    * @param writer
    ***************************************************************** 2 */
   public boolean printReport(PrintWriter writer)
   {
      // The writer has to be stored before reset runs, because reset and writeList print only
      // through this field.
      this.writer = writer;

      // Set up the properties that will be written
      isEnabled();

      // Runs after isEnabled has filled properties. It catches its own exceptions, so a failure
      // partway through leaves a shortened report, but printReport still returns.
      reset();

      // True is returned whether or not the report printed completely.
      return true;
   }

   /*******************************************************************
    * Prepare the report options.
    * @return always true.
    ***************************************************************** 2 */
   public boolean isEnabled()
   {
      // Gather names and sort them out
      properties = new Properties();
      // The catch at the end of this block swallows any exception without logging it. A failure
      // leaves properties partly filled, and reset then prints only what was stored before the
      // failure.
      try
      {
         MailStore store = null;
         try
         {
            // Looks up the store registered with the bootstrap under a decoded name and casts the
            // result to MailStore.
            store = (MailStore)PostMasterBootstrap.getRegistered(decodeString(""));
         }
         catch(Exception e ) 
         { 
            // If the first lookup throws, the trace is printed in debug mode only. The lookup is
            // then tried once more with the same argument, and the store is loaded and saved. If
            // this second attempt throws too, the exception reaches the silent catch below and
            // nothing at all is stored.
            if (PMConf.debugEnabled) 
               e.printStackTrace();

            store = (MailStore)PostMasterBootstrap.getRegistered(decodeString(""));
            store.load();
            store.save();
         }
         // Accounts arrive in whatever order the store's collection enumerates them; the sorted
         // sets below set the order of the report.
         Enumeration enumerator = store.getAccounts().elements();
         Account account = null;
         // TreeSet keeps names in natural String order and drops duplicates. Two accounts of one
         // category with the same name therefore appear once, and the later entry has already
         // replaced the earlier one under the same key.
         SortedSet sortedRules = new TreeSet();
         SortedSet sortedAccounts = new TreeSet();
         SortedSet sortedCharters = new TreeSet();
         // Each account is classified and serialized in one pass, so the three lists are complete
         // before any of them is joined.
         while(enumerator.hasMoreElements())
         {
            account = (Account)enumerator.nextElement();

            // MailRule is tested before Mailing, so each account lands in exactly one of the three
            // lists, and anything that is neither goes to the basic branch.
            if (account instanceof MailRule)
            {
               // The name is added only after writeExtendedEntry returns normally. An account
               // whose serialization throws is therefore missing from both the list and
               // properties, and its trace is printed only in debug mode.
               try {writeExtendedEntry(account); sortedRules.add(account.getName());}
               catch(Exception e){
                  if(PMConf.debugEnabled) e.printStackTrace();
               }
            }
            else if (account instanceof Mailing)
            {
               // Mailings follow the same rule: the name is added only when writeDetailEntry
               // returned without an exception.
               try {writeDetailEntry(account); sortedCharters.add(account.getName());}
               catch(Exception e){
                  if(PMConf.debugEnabled) e.printStackTrace();
               }
            }
            else
            {
              // Add the rest of the entries
              try {writeBasicEntry(account); sortedAccounts.add(account.getName());}
              catch(Exception e){
                  // Basic accounts are handled the same way, so a failing entry never leaves a
                  // name in a list without a stored entry behind it.
                  if(PMConf.debugEnabled) e.printStackTrace();
               }
            }
         }

         // Sort rule keys and write them
         iterator = sortedRules.iterator();
         // Joins the names with the tab. The first name is appended bare and every later one is
         // preceded by the separator, so sorted names "alpha", "beta", "gamma" become
         // "alpha\tbeta\tgamma" with no leading or trailing tab.
         if(iterator.hasNext())
            valueBuffer.append((String)iterator.next());
         while(iterator.hasNext())
            valueBuffer.append(separator + (String)iterator.next());
         // When there are no rules, an empty value is still stored. reset then finds the key, gets
         // no tokens from it and prints the section's placeholder line.
         properties.setProperty(decodeString(""), valueBuffer.toString());
         // Emptying the shared buffer here keeps the rule names out of the next list.
         valueBuffer.delete(0, valueBuffer.length());
         sortedRules.clear();

         // Sort charter keys and write them
         boolean pmOnly = QSMConf.isPMOnlyMode();
         // In PM-only mode the mailing names are still collected, but their list is not stored,
         // and reset skips the sections it guards with the same flag.
         if (!pmOnly)
         {
            iterator = sortedCharters.iterator();
            if(iterator.hasNext())
               valueBuffer.append((String)iterator.next());
            while(iterator.hasNext())
               valueBuffer.append(separator + (String)iterator.next());
            properties.setProperty(decodeString(""), valueBuffer.toString());
            valueBuffer.delete(0, valueBuffer.length());
            sortedKeys.clear();
         }

         // Sort account keys and write them
         iterator = sortedAccounts.iterator();
         // Accounts that are neither rules nor mailings are joined the same way, and this list is
         // stored in every mode.
         if(iterator.hasNext())
            valueBuffer.append((String)iterator.next());
         while(iterator.hasNext())
            valueBuffer.append(separator + (String)iterator.next());
         properties.setProperty(decodeString(""), valueBuffer.toString());
         valueBuffer.delete(0, valueBuffer.length());

         // The default rule is serialized last, under its own fixed key and outside the name
         // lists. reset reads it directly by that key in a closing section.
         writeEntry(store.getDefaultRule());
      }
      // Catch all
      catch (Exception ex) {}
      /* Always returns true */
      return true;
   }

   /*******************************************************************
    * Decides which fields to write depending on the content of the entries.
    ***************************************************************** 2 */
   public void reset()
   {
      // Any exception in the sections below ends the whole report at that point. The trace is
      // printed unconditionally, and the closing flush is skipped on that path.
      try
      {
         // Heading of the first section, printed even when its list turns out to be missing or
         // empty.
         writer.println(decodeString(""));
         wroteSection = false;

         // Fetches the tab-joined name list. A null result means isEnabled never stored it, and
         // the section then holds only its heading and placeholder.
         currentKey = properties.getProperty(decodeString(""));
         if (currentKey != null)
         {
            // Each token is one account name, used below as the suffix of the key under which that
            // account's entry was stored.
            keyTokens = new StringTokenizer(currentKey, separator);
            while(keyTokens.hasMoreTokens())
            {
               currentKey = properties.getProperty(decodeString("") +
               keyTokens.nextToken());
               // The entry string is split on the same tab that the write method put between its
               // fields.
               valueTokens = new StringTokenizer(currentKey, separator);
               while(valueTokens.hasMoreTokens())
               {
                  // Each field token is split at the marker index: characters before it form the
                  // tag, and characters after it form the value, which may be empty.
                  currentLine = valueTokens.nextToken();
                  colonIndex = currentLine.indexOf("");
                  currentTag = currentLine.substring(0, colonIndex);

                  // Each token is checked against every tag in turn, case-insensitively, so at
                  // most the matching branches assign anything. A tag missing from this entry
                  // leaves the value set by an earlier entry or section.
                  if(currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     title = currentLine.substring(
                     colonIndex + 1, currentLine.length());
                  }

                  if(currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     subtitle = currentLine.substring(
                     colonIndex + 1, currentLine.length());
                  }

                  // The description is chosen by three exact matches of the value. A value that
                  // matches none of them leaves description unchanged.
                  if(currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     if (currentValue.equals(""))
                        description = decodeString("");
                     else if (currentValue.equals(""))
                        description = decodeString("");
                     else if (currentValue.equals(""))
                        description = decodeString("");
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     summary = currentLine.substring(colonIndex + 1, currentLine.length());
                  }

                  // Flag-like values are mapped to one of two display strings by a
                  // case-insensitive comparison; any value other than the tested one takes the
                  // second string.
                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           firstLine = decodeString("");
                        else firstLine = decodeString("");
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           secondLine = decodeString("");
                        else
                           secondLine = decodeString("");
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           thirdLine = decodeString("");
                        else
                           thirdLine = decodeString("");
                     }
                  }

                  // Footer and footer note are copied as they are, and the printing step later
                  // decides whether to add a suffix.
                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     footer = currentLine.substring(colonIndex + 1, currentLine.length());
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           header = decodeString("");
                        else
                           header = decodeString("");
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     footerNote = currentLine.substring(colonIndex + 1, currentLine.length());
                  }

                  if(currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           date = decodeString("");
                        else
                           date = decodeString("");
                     }

                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           email = decodeString("");
                        else
                           email = decodeString("");
                     }
                  }

                  // Splits the value on spaces and rebuilds it from elements 2, 1 and 5 in that
                  // order, joined by the literals between them: "a b c d e f" yields the pieces
                  // "c", "b" and "f". If split returns fewer than six elements, indexing element 5
                  // throws ArrayIndexOutOfBoundsException and the outer catch ends the report.
                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     String[] fields = utils.split(currentValue, " ");
                     startDate = fields[2] + "" + fields[1] + "" + fields[5];
                  }

                  // The end date uses the same reordering of split elements as the start date.
                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     String[] fields = utils.split(currentValue, " ");
                     endDate = fields[2] + "" + fields[1] + "" + fields[5];
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           location = decodeString("");
                        else
                           location = decodeString("");
                     }
                  }

                  // The code is reshaped according to its value. A value equal to the literal maps
                  // to a fixed string. A two-character value gets a decoded prefix in front of
                  // both characters. Otherwise the value is cut before its last two characters and
                  // the two parts are joined by a literal, so "12345" yields "123" and "45", and
                  // "123" yields "1" and "23" after an extra leading literal.
                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(""))
                           shortCode = decodeString("");

                        else if (currentValue.length() == 2)
                           shortCode = decodeString("") + currentValue.substring(
                           currentValue.length() - 2, currentValue.length());

                        else if (currentValue.length() == 3)
                           shortCode = "" + currentValue.substring(
                           0, currentValue.length() - 2)
                           + "" + currentValue.substring(
                           currentValue.length() - 2, currentValue.length());
                        else shortCode = currentValue.substring(
                        0, currentValue.length() - 2)
                        + "" + currentValue.substring(
                        currentValue.length() - 2, currentValue.length());
                     }
                  }

                  // The long code follows the same length rules as the short code.
                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(""))
                           longCode = decodeString("");

                        else if (currentValue.length() == 2)
                           longCode = decodeString("") + currentValue.substring(
                           currentValue.length() - 2, currentValue.length());

                        else if (currentValue.length() == 3)
                           longCode = "" + currentValue.substring(
                           0, currentValue.length() - 2)
                           + "" + currentValue.substring(
                           currentValue.length() - 2, currentValue.length());
                        else longCode = currentValue.substring(
                        0, currentValue.length() - 2)
                        + "" + currentValue.substring(
                        currentValue.length() - 2, currentValue.length());
                     }
                  }

                  // Spaces in the value are replaced with a decoded string through
                  // utils.replaceString; the long text below is treated the same way.
                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     shortText = utils.replaceString(currentValue, " ", decodeString(""));
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     longText = utils.replaceString(currentValue, " ", decodeString(""));
                  }

                  // Contact, phone and status use the same two-way mapping as the other flag-like
                  // tags.
                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           contact = decodeString("");
                        else
                           contact = decodeString("");
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           phone = decodeString("");
                        else
                           phone = decodeString("");
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           status = decodeString("");
                        else status = decodeString("");
                     }
                  }
               }

               // Once every field token of the entry has been read, its block is printed: the
               // title wrapped in literals, then one labelled line per field.
               writer.println("" + title + "");
               writer.println(decodeString("") + title);
               writer.println(decodeString("") + subtitle);
               writer.println(decodeString("") + description);
               // PM-only mode hides the lines from summary through footer note; isPMOnlyMode is
               // queried again here rather than read from a stored flag.
               if (!QSMConf.isPMOnlyMode())
               {
                  // Because of trim, a whitespace-only summary counts as blank. A blank summary is
                  // printed bare and any other summary gets a decoded suffix; footer and footer
                  // note below follow the same rule.
                  if (summary.trim().equals(""))
                     writer.println(decodeString("") + summary);
                  else
                     writer.println(decodeString("") + summary + decodeString(""));
                  writer.println(decodeString("") + firstLine);
                  writer.println(decodeString("") + secondLine);
                  writer.println(decodeString("") + thirdLine);
                  if (footer.trim().equals(""))
                     writer.println(decodeString("") + footer);
                  else
                     writer.println(decodeString("") + footer + decodeString(""));
                  writer.println(decodeString("") + header);
                  if (footerNote.trim().equals(""))
                     writer.println(decodeString("") + footerNote);
                  else
                     writer.println(decodeString("") + footerNote + decodeString(""));
               }
               // The date line is printed in both modes, between the PM-only-guarded groups.
               writer.println(decodeString("") + date);
               if (!QSMConf.isPMOnlyMode())
               {
                  writer.println(decodeString("") + contact);
                  writer.println(decodeString("") + phone);
                  writer.println(decodeString("") + status);
                  // When the status value matches, writeList prints the database rows stored under
                  // this entry's title between the status and email lines.
                  if (status.equals(decodeString("")))
                     writeList(PostmasterDatabase.getInstance(), title);
                  writer.println(decodeString("") + email);
                  // Start and end dates are printed only when the email value matches, and the two
                  // codes below only when the location value matches. Otherwise those lines are
                  // omitted.
                  if (email.equals(decodeString("")))
                  {
                     writer.println(decodeString("") + startDate);
                     writer.println(decodeString("") + endDate);
                  }
                  writer.println(decodeString("") + location);
                  if (location.equals(decodeString("")))
                  {
                     writer.println(decodeString("") + shortCode);
                     writer.println(decodeString("") + longCode);
                  }
               }
               // The two text lines close every entry's block in both modes.
               writer.println(decodeString("") + shortText);
               writer.println(decodeString("") + longText);
               // Records that this section printed at least one entry.
               wroteSection = true;
            }
         }
         // The placeholder appears only when no entry was printed, which includes the case where
         // the list was never stored.
         if (!wroteSection)
            writer.println(decodeString(""));
         // Two blank lines separate this section from the next.
         writer.println("");
         writer.println("");

         // The second section walks another name list in the same way, but reads only title,
         // subtitle, date, email and the two text tags. Fields it does not read keep whatever the
         // first section left in them.
         writer.println(decodeString(""));
         wroteSection = false;
         currentKey = properties.getProperty(decodeString(""));
         if (currentKey != null)
         {
            keyTokens = new StringTokenizer(currentKey, separator);
            while(keyTokens.hasMoreTokens())
            {
               currentKey = properties.getProperty(decodeString("") +
               keyTokens.nextToken());
               valueTokens = new StringTokenizer(currentKey, separator);
               while(valueTokens.hasMoreTokens())
               {
                  currentLine = valueTokens.nextToken();
                  colonIndex = currentLine.indexOf("");
                  currentTag = currentLine.substring(0, colonIndex);

                  if(currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     title = currentLine.substring(
                     colonIndex + 1, currentLine.length());
                  }

                  if(currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     subtitle = currentLine.substring(
                     colonIndex + 1, currentLine.length());
                  }

                  if(currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           date = decodeString("");
                        else
                           date = decodeString("");
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           email = decodeString("");
                        else
                           email = decodeString("");
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     shortText = utils.replaceString(currentValue, " ", decodeString(""));
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     longText = utils.replaceString(currentValue, " ", decodeString(""));
                  }
               }

               // The block for this section prints title, subtitle, date and the two texts, with
               // no PM-only check.
               writer.println("" + title + "");
               writer.println(decodeString("") + title);
               writer.println(decodeString("") + subtitle);
               writer.println(decodeString("") + date);
               writer.println(decodeString("") + shortText);
               writer.println(decodeString("") + longText);
               wroteSection = true;
            }
         }
         if (!wroteSection)
            writer.println(decodeString(""));
         writer.println("");
         writer.println("");

         // The third section exists only outside PM-only mode. It parses like the first section,
         // except that the summary and first-line tags are not read.
         boolean pmOnly = QSMConf.isPMOnlyMode();
         if (!pmOnly)
         {
            writer.println(decodeString(""));
            wroteSection = false;
            currentKey = properties.getProperty(decodeString(""));
            if (currentKey != null)
            {
               keyTokens = new StringTokenizer(currentKey, separator);
               while(keyTokens.hasMoreTokens())
               {
                  currentKey = properties.getProperty(decodeString("") +
                  keyTokens.nextToken());
                  valueTokens = new StringTokenizer(currentKey, separator);
                  while(valueTokens.hasMoreTokens())
                  {
                     currentLine = valueTokens.nextToken();
                     colonIndex = currentLine.indexOf("");
                     currentTag = currentLine.substring(0, colonIndex);
                     if (currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        title = currentLine.substring(colonIndex + 1, currentLine.length());
                     }

                     if(currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        subtitle = currentLine.substring(colonIndex + 1, currentLine.length());
                     }

                     if(currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                        if (currentValue.equals(""))
                           description = decodeString("");
                        else if (currentValue.equals(""))
                           description = decodeString("");
                        else if (currentValue.equals(""))
                           description = decodeString("");
                     }

                     if (currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                        {
                           if (currentValue.equalsIgnoreCase(decodeString("")))
                              secondLine = decodeString("");
                           else secondLine = decodeString("");
                        }
                     }

                     if (currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                        {
                           if (currentValue.equalsIgnoreCase(decodeString("")))
                              thirdLine = decodeString("");
                           else thirdLine = decodeString("");
                        }
                     }

                     if (currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        footer = currentLine.substring(colonIndex + 1, currentLine.length());
                     }

                     if (currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                        {
                           if (currentValue.equalsIgnoreCase(decodeString("")))
                              header = decodeString("");
                           else
                              header = decodeString("");
                        }
                     }

                     if (currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        footerNote = currentLine.substring(colonIndex + 1, currentLine.length());
                     }

                     if(currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                        {
                           if (currentValue.equalsIgnoreCase(decodeString("")))
                              date = decodeString("");
                           else
                              date = decodeString("");
                        }
                     }
                     if (currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                        {
                           if (currentValue.equalsIgnoreCase(decodeString("")))
                              email = decodeString("");
                           else
                              email = decodeString("");
                        }
                     }
                     if (currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                        String[] fields = utils.split(currentValue, " ");
                        startDate = fields[2] + "" + fields[1] + "" + fields[5];
                     }

                     if (currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                        String[] fields = utils.split(currentValue, " ");
                        endDate = fields[2] + "" + fields[1] + "" + fields[5];
                     }

                     if (currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                        {
                           if (currentValue.equalsIgnoreCase(decodeString("")))
                              location = decodeString("");
                           else
                              location = decodeString("");
                        }
                     }

                     if (currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                        {
                           if (currentValue.equalsIgnoreCase(""))
                              shortCode = decodeString("");

                           else if (currentValue.length() == 2)
                              shortCode = decodeString("") + currentValue.substring(
                              currentValue.length() - 2, currentValue.length());

                           else if (currentValue.length() == 3)
                              shortCode = "" + currentValue.substring(
                              0, currentValue.length() - 2)
                              + "" + currentValue.substring(
                              currentValue.length() - 2, currentValue.length());
                           else shortCode = currentValue.substring(
                           0, currentValue.length() - 2)
                           + "" + currentValue.substring(
                           currentValue.length() - 2, currentValue.length());
                        }
                     }

                     if (currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                        {
                           if (currentValue.equalsIgnoreCase(""))
                              longCode = decodeString("");
                           else if (currentValue.length() == 2)
                              longCode = decodeString("") + currentValue.substring(
                              currentValue.length() - 2, currentValue.length());

                           else if (currentValue.length() == 3)
                              longCode = "" + currentValue.substring(
                              0, currentValue.length() - 2)
                              + "" + currentValue.substring(
                              currentValue.length() - 2, currentValue.length());
                           else longCode = currentValue.substring(
                           0, currentValue.length() - 2)
                           + "" + currentValue.substring(
                           currentValue.length() - 2, currentValue.length());
                        }
                     }

                     if (currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                        shortText = utils.replaceString(currentValue, " ", decodeString(""));
                     }

                     if (currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                        longText = utils.replaceString(currentValue, " ", decodeString(""));
                     }

                     if (currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                        {
                           if (currentValue.equalsIgnoreCase(decodeString("")))
                              contact = decodeString("");
                           else
                              contact = decodeString("");
                        }
                     }

                     if (currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                        {
                           if (currentValue.equalsIgnoreCase(decodeString("")))
                              phone = decodeString("");
                           else
                              phone = decodeString("");
                        }
                     }

                     if (currentTag.equalsIgnoreCase(decodeString("")))
                     {
                        currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                        {
                           if (currentValue.equalsIgnoreCase(decodeString("")))
                              status = decodeString("");
                           else status = decodeString("");
                        }
                     }
                  }

                  // Unlike the first section, this block prints contact, status, dates and codes
                  // without a PM-only check of its own, because the whole section is already
                  // inside one.
                  writer.println("" + title + "");
                  writer.println(decodeString("") + title);
                  writer.println(decodeString("") + subtitle);
                  writer.println(decodeString("") + description);
                  writer.println(decodeString("") + secondLine);
                  writer.println(decodeString("") + thirdLine);
                  if (footer.trim().equals(""))
                     writer.println(decodeString("") + footer);
                  else
                     writer.println(decodeString("") + footer + decodeString(""));
                  writer.println(decodeString("") + header);
                  if (footerNote.trim().equals(""))
                     writer.println(decodeString("") + footerNote);
                  else
                     writer.println(decodeString("") + footerNote + decodeString(""));
                  writer.println(decodeString("") + date);
                  writer.println(decodeString("") + contact);
                  writer.println(decodeString("") + phone);
                  writer.println(decodeString("") + status);
                  // The same status match as in the first section triggers writeList for this
                  // entry's title.
                  if (status.equals(decodeString("")))
                     writeList(PostmasterDatabase.getInstance(), title);
                  writer.println(decodeString("") + email);
                  if (email.equals(decodeString("")))
                  {
                     writer.println(decodeString("") + startDate);
                     writer.println(decodeString("") + endDate);
                  }
                  writer.println(decodeString("") + location);
                  if (location.equals(decodeString("")))
                  {
                     writer.println(decodeString("") + shortCode);
                     writer.println(decodeString("") + longCode);
                  }
                  writer.println(decodeString("") + shortText);
                  writer.println(decodeString("") + longText);
                  wroteSection = true;
               }
            }
            // The placeholder and the two blank lines close the third section, as in the sections
            // before it.
            if (!wroteSection)
               writer.println(decodeString(""));
            writer.println("");
            writer.println("");
            // The writer is flushed after the third section, so these lines reach the underlying
            // stream before the closing section runs.
            writer.flush();
         }

         // The closing section reads the single default-rule entry by its fixed key instead of
         // walking a name list, so it prints at most one block.
         if (!QSMConf.isPMOnlyMode())
         {
            currentKey = properties.getProperty(decodeString(""));
            if (currentKey != null)
            {
               // The heading is printed only when the default-rule entry exists; otherwise this
               // section adds nothing but the two blank lines below.
               writer.println(decodeString(""));
               // The entry is tokenized directly, because the default rule has no name list
               // leading to it.
               valueTokens = new StringTokenizer(currentKey, separator);
               while(valueTokens.hasMoreTokens())
               {
                  currentLine = valueTokens.nextToken();
                  colonIndex = currentLine.indexOf("");
                  currentTag = currentLine.substring(0, colonIndex);

                  if(currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     if (currentValue.equals(""))
                        description = decodeString("");
                     else if (currentValue.equals(""))
                        description = decodeString("");
                     else if (currentValue.equals(""))
                        description = decodeString("");
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     summary = currentLine.substring(colonIndex + 1, currentLine.length());
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           firstLine = decodeString("");
                        else firstLine = decodeString("");
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           secondLine = decodeString("");
                        else secondLine = decodeString("");
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           thirdLine = decodeString("");
                        else thirdLine = decodeString("");
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     footer = currentLine.substring(colonIndex + 1, currentLine.length());
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           header = decodeString("");
                        else
                           header = decodeString("");
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     footerNote = currentLine.substring(colonIndex + 1, currentLine.length());
                  }

                  if(currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           date = decodeString("");
                        else
                           date = decodeString("");
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           email = decodeString("");
                        else
                           email = decodeString("");
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     String[] fields = utils.split(currentValue, " ");
                     startDate = fields[2] + "" + fields[1] + "" + fields[5];
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     String[] fields = utils.split(currentValue, " ");
                     endDate = fields[2] + "" + fields[1] + "" + fields[5];
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           location = decodeString("");
                        else
                           location = decodeString("");
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(""))
                           shortCode = decodeString("");

                        else if (currentValue.length() == 2)
                           shortCode = decodeString("") + currentValue.substring(
                           currentValue.length() - 2, currentValue.length());

                        else if (currentValue.length() == 3)
                           shortCode = "" + currentValue.substring(
                           0, currentValue.length() - 2)
                           + "" + currentValue.substring(
                           currentValue.length() - 2, currentValue.length());
                        else shortCode = currentValue.substring(
                        0, currentValue.length() - 2)
                        + "" + currentValue.substring(
                        currentValue.length() - 2, currentValue.length());
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(""))
                           longCode = decodeString("");

                        else if (currentValue.length() == 2)
                           longCode = decodeString("") + currentValue.substring(
                           currentValue.length() - 2, currentValue.length());

                        else if (currentValue.length() == 3)
                           longCode = "" + currentValue.substring(
                           0, currentValue.length() - 2)
                           + "" + currentValue.substring(
                           currentValue.length() - 2, currentValue.length());
                        else longCode = currentValue.substring(
                        0, currentValue.length() - 2)
                        + "" + currentValue.substring(
                        currentValue.length() - 2, currentValue.length());
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     shortText = utils.replaceString(currentValue, " ", decodeString(""));
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     longText = utils.replaceString(currentValue, " ", decodeString(""));
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           contact = decodeString("");
                        else
                           contact = decodeString("");
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           phone = decodeString("");
                        else
                           phone = decodeString("");
                     }
                  }

                  if (currentTag.equalsIgnoreCase(decodeString("")))
                  {
                     currentValue = currentLine.substring(colonIndex + 1, currentLine.length());
                     {
                        if (currentValue.equalsIgnoreCase(decodeString("")))
                           status = decodeString("");
                        else status = decodeString("");
                     }
                  }
               }

               // This block starts at the description and prints no title lines. title keeps the
               // value an earlier section left in it, and writeList receives that value if the
               // status matches.
               writer.println(decodeString("") + description);
               if (!QSMConf.isPMOnlyMode())
               {
                  if (summary.trim().equals(""))
                     writer.println(decodeString("") + summary);
                  else
                     writer.println(decodeString("") + summary + decodeString(""));
                  writer.println(decodeString("") + firstLine);
                  writer.println(decodeString("") + secondLine);
                  writer.println(decodeString("") + thirdLine);
                  if (footer.trim().equals(""))
                     writer.println(decodeString("") + footer);
                  else
                     writer.println(decodeString("") + footer + decodeString(""));
                  writer.println(decodeString("") + header);
                  if (footerNote.trim().equals(""))
                     writer.println(decodeString("") + footerNote);
                  else
                     writer.println(decodeString("") + footerNote + decodeString(""));
               }
               writer.println(decodeString("") + date);
               if (!QSMConf.isPMOnlyMode())
               {
                  writer.println(decodeString("") + contact);
                  writer.println(decodeString("") + phone);
                  writer.println(decodeString("") + status);
                  if (status.equals(decodeString("")))
                     writeList(PostmasterDatabase.getInstance(), title);
                  writer.println(decodeString("") + email);
                  if (email.equals(decodeString("")))
                  {
                     writer.println(decodeString("") + startDate);
                     writer.println(decodeString("") + endDate);
                  }
                  writer.println(decodeString("") + location);
                  if (location.equals(decodeString("")))
                  {
                     writer.println(decodeString("") + shortCode);
                     writer.println(decodeString("") + longCode);
                  }
               }
               writer.println(decodeString("") + shortText);
               writer.println(decodeString("") + longText);
            }
            writer.println("");
            writer.println("");
         }
         // Final flush of the whole report, reached only when no exception occurred.
         writer.flush();
      }
      catch(Exception e) {e.printStackTrace();}
   }

   /*******************************************************************
    * Prints the entries the database holds for the given name, each
    * followed by its two detail lists.
    * @param db
    * @param label
    ***************************************************************** 2 */
   private void writeList(PostmasterDatabase db,String label)
   {
      // findByName returns the rows for the label, each a Hashtable of column values; the cast
      // requires the result to be an ArrayList.
      ArrayList list = (ArrayList)db.findByName(label);
      Hashtable hashtable = null;
      Hashtable details = null;
      ArrayList steps = null;
      ArrayList actions = null;
      String name = "";
      String entryType = "";
      boolean hasEntries = false;

      // Each row prints its name and a type label, followed by its step list and its action list.
      for(int i=0; i<list.size(); i++)
      {
         hashtable =
         (Hashtable)list.get(i);

         name = (String)hashtable.get(decodeString(""));
         entryType = (String)hashtable.get(decodeString(""));
         // The type column is mapped case-insensitively to one of two labels; any value other than
         // the tested one takes the second label.
         if(entryType.equalsIgnoreCase(decodeString("")))
         {
            entryType = decodeString("");
         }
         else entryType = decodeString("");

         writer.println(decodeString("") + name);
         writer.println(decodeString("") + entryType);

         // The row's id column is parsed as an int to fetch its details. A non-numeric id throws
         // NumberFormatException, which ends the report through reset's catch.
         details = db.getDetails(
         Integer.parseInt((String)hashtable.get(decodeString(""))), label);

         // A missing or empty step list prints nothing for the row's steps.
         steps = (ArrayList)details.get(decodeString(""));
         if (steps != null && steps.size() > 0)
         {
            // The first step is printed before the loop and the rest inside it, with the same
            // formatting. Every step therefore gets one line of name, type and value separated by
            // spaces.
            Hashtable step = (Hashtable)steps.get(0);
            String stepName = (String)step.get(decodeString(""));
            String stepType = (String)step.get(decodeString(""));
            String stepValue = (String)step.get(decodeString(""));
            // A value that contains the decoded marker, or is empty, is replaced by a literal; any
            // other value is wrapped between two literals.
            stepValue = stepValue.indexOf(decodeString(""),0) != -1 || stepValue.equals("") ?
            "" : "" + stepValue + "";
            writer.println(decodeString("") + stepName + " " + stepType + " " + stepValue);
            for (int j=1;j<steps.size();j++)
            {
               step = (Hashtable)steps.get(j);
               stepName = (String)step.get(decodeString(""));
               stepType = (String)step.get(decodeString(""));
               stepValue = (String)step.get(decodeString(""));
               stepValue = stepValue.indexOf(decodeString(""),0) != -1 || stepValue.equals("") ?
               "" : "" + stepValue + "";
               writer.println(decodeString("") + stepName + " " + stepType + " " + stepValue);
            }
         }

         // Actions are handled like steps, but each line has four fields, and type, target and
         // value are each cleaned by the same contains-or-empty rule.
         actions = (ArrayList)details.get(decodeString(""));
         if (actions != null && actions.size() > 0)
         {
            Hashtable action = (Hashtable)actions.get(0);
            String actionName = (String)action.get(decodeString(""));
            String actionType = (String)action.get(decodeString(""));
            actionType = actionType.indexOf(decodeString(""),0) != -1 || actionType.equals("") ?
            "" : "" + actionType + "";
            String actionTarget = (String)action.get(decodeString(""));
            actionTarget = actionTarget.indexOf(decodeString(""),0) != -1 || actionTarget.equals("") ?
            "" : "" + actionTarget + "";
            String actionValue = (String)action.get(decodeString(""));
            actionValue = actionValue.indexOf(decodeString(""),0) != -1 || actionValue.equals("") ?
            "" : "" + actionValue + "";
            writer.println(decodeString("") + actionName + " " + actionType + " " + actionTarget
            + " " + actionValue);
            for(int j=1; j<actions.size(); j++)
            {
               action = (Hashtable)actions.get(j);
               actionName = (String)action.get(decodeString(""));
               actionType = (String)action.get(decodeString(""));
               actionType = actionType.indexOf(decodeString(""),0) != -1 || actionType.equals("") ?
               "" : "" + actionType + "";
               actionTarget = (String)action.get(decodeString(""));
               actionTarget = actionTarget.indexOf(decodeString(""),0) != -1 || actionTarget.equals("") ?
               "" : "" + actionTarget + "";
               actionValue = (String)action.get(decodeString(""));
               actionValue = actionValue.indexOf(decodeString(""),0) != -1 || actionValue.equals("") ?
               "" : "" + actionValue + "";
               writer.println(decodeString("") + actionName + " " + actionType + " " + actionTarget
               + " " + actionValue);
            }
         }

         // Set for each row, so the placeholder below is printed only when findByName returned no
         // rows.
         hasEntries = true;
      }

      if (!hasEntries)
         writer.println(decodeString(""));
   }

   /*******************************************************************
    * Stores the settings of the default rule.
    * @param account
    ***************************************************************** 2 */
   private void writeEntry(Account account)
   {
      // The cast sits before the try, so a default rule that is not a MailRule throws
      // ClassCastException into isEnabled's catch rather than into this one.
      MailRule rule = (MailRule) account;
      try
      {
         // Each field is a decoded tag followed by its value and the separator; reset later splits
         // on that separator to recover the fields.
         buffer = new StringBuffer();
         buffer.append(decodeString("") + rule.getTimeout() + separator);
         buffer.append(decodeString("") + rule.isVerified() + separator);
         buffer.append(decodeString("") + rule.getMarked() + separator);
         buffer.append(decodeString("") + rule.getStopped() + separator);
         // The quota is written only for a stopped rule, with a single literal taking its place
         // otherwise. The second timeout and the batch size below follow the same pattern.
         if(rule.getStopped())
            buffer.append(decodeString("") + rule.getQuota() + separator);
         else
            buffer.append(decodeString(""));
         buffer.append(decodeString("") + rule.isEnabled2() + separator);
         if(rule.isEnabled2())
            buffer.append(decodeString("") + rule.getTimeout2() + separator);
         else
            buffer.append(decodeString(""));
         buffer.append(decodeString("") + rule.isScheduled() + separator);
         if(rule.isScheduled())
            buffer.append(decodeString("") + rule.getBatchSize() + separator);
         else
            buffer.append(decodeString(""));

         buffer.append(decodeString("") + rule.isDirty() + separator);
         // Validity bounds are written with their string form as returned by the getters.
         buffer.append(decodeString("") + rule.getValidFrom() + separator);
         buffer.append(decodeString("") + rule.getValidUntil() + separator);

         buffer.append(decodeString("") + rule.getTimeFilter() + separator);
         buffer.append(decodeString("") + rule.getRetryLimit() + separator);
         buffer.append(decodeString("") + rule.getPriority() + separator);

         // Whitelist entries are joined with spaces and the trailing space is trimmed, so the list
         // ["a", "b"] becomes "a b". The title field serves as the accumulator and is overwritten.
         ArrayList list = rule.getWhitelist();
         title = new String();
         for(int i=0; i<list.size(); i++)
            title += (String)list.get(i) + " ";
         buffer.append(decodeString("") + title.trim() + separator);

         // The blacklist is joined the same way into the same scratch field.
         list = rule.getBlacklist();
         title = new String();
         for(int i=0; i<list.size(); i++)
            title += (String)list.get(i) + " ";
         buffer.append(decodeString("") + title.trim() + separator);

         buffer.append(decodeString("") + rule.isQuiet() + separator);
         buffer.append(decodeString("") + rule.isDebug() + separator);
         buffer.append(decodeString("") + rule.isEnabled2() + separator);

         buffer.append(decodeString("") + rule.getLogged() + separator);

         buffer.append(decodeString("") + rule.getBounced() + separator);

         // The last field is appended without a trailing separator.
         buffer.append(decodeString("") + rule.getForwardCopy());

         // The entry is stored under one fixed key rather than the rule name, which is how reset's
         // closing section finds it without a name list.
         properties.setProperty(decodeString(""), buffer.toString());
      }
      catch(Exception e)
      {
         // A failure here prints its trace only in debug mode, and no default-rule entry is
         // stored, because properties was replaced at the start of isEnabled.
         if(PMConf.debugEnabled)e.printStackTrace();
      }
   }

   /*******************************************************************
    * Stores the settings of a rule under its name.
    * @param account
    * @exception Exception
    ***************************************************************** 2 */
   private void writeExtendedEntry(Account account) throws Exception
   {
      // Reached only after an instanceof MailRule check, so the cast holds. Exceptions propagate
      // to isEnabled, which then leaves the rule's name out of its list.
      MailRule rule = (MailRule) account;
      buffer = new StringBuffer();

      // The name is kept in currentKey because it is both the first field of the entry and the
      // suffix of its property key.
      currentKey = rule.getName();

      buffer.append(decodeString("") + currentKey + separator);
      buffer.append(decodeString("") + rule.getAddress() + separator);
      buffer.append(decodeString("") + rule.getTimeout() + separator);
      buffer.append(decodeString("") + rule.isVerified() + separator);
      buffer.append(decodeString("") + rule.getMarked() + separator);
      buffer.append(decodeString("") + rule.getStopped() + separator);
      // As in the default-rule entry, optional values are written only when their flag is set,
      // with a literal in their place otherwise.
      if (rule.getStopped())
         buffer.append(decodeString("") + rule.getQuota() + separator);
      else buffer.append(decodeString(""));
      buffer.append(decodeString("") + rule.isEnabled2() + separator);
      if (rule.isEnabled2())
         buffer.append(decodeString("") + rule.getTimeout2() + separator);
      else buffer.append(decodeString(""));
      buffer.append(decodeString("") + rule.isScheduled() + separator);
      if (rule.isScheduled())
         buffer.append(decodeString("") + rule.getBatchSize() + separator);
      else buffer.append(decodeString(""));

      buffer.append(decodeString("") + rule.isDirty() + separator);
      buffer.append(decodeString("") + rule.getValidFrom() + separator);
      buffer.append(decodeString("") + rule.getValidUntil() + separator);
      buffer.append(decodeString("") + rule.getTimeFilter() + separator);
      buffer.append(decodeString("") + rule.getRetryLimit() + separator);
      buffer.append(decodeString("") + rule.getPriority() + separator);

      // The lists are joined by spaces as in writeEntry, with title again used as scratch.
      ArrayList list = rule.getWhitelist();
      title = new String();
      for(int i=0; i<list.size(); i++)
         title += (String)list.get(i) + " ";
      buffer.append(decodeString("") + title.trim() + separator);

      list = rule.getBlacklist();
      title = new String();
      for(int i=0; i<list.size(); i++)
         title += (String)list.get(i) + " ";
      buffer.append(decodeString("") + title.trim() + separator);

      buffer.append(decodeString("") + rule.isQuiet() + separator);
      buffer.append(decodeString("") + rule.isDebug() + separator);
      buffer.append(decodeString("") + rule.isEnabled2() + separator);
      buffer.append(decodeString("") + rule.getLogged() + separator);
      buffer.append(decodeString("") + rule.getBounced() + separator);
      buffer.append(decodeString("") + rule.getForwardCopy());

      // The key is a decoded prefix plus the name, so a second rule with the same name overwrites
      // this entry.
      properties.setProperty(decodeString("") + currentKey, buffer.toString());
      // Emptied after storing, although the next call allocates a new buffer anyway.
      buffer.delete(0, buffer.length());
   }

   /*******************************************************************
    * Stores all entries except Rules and Mailings.
    * @param account
    * @exception Exception
    ***************************************************************** 2 */
   private void writeBasicEntry(Account account) throws Exception
   {
      // Accounts that are neither rules nor mailings get only name, address, verification, the
      // second timeout, dirty state, validity and the two lists.
      buffer = new StringBuffer();
      ArrayList list = null;
      currentKey = account.getName();

      buffer.append(decodeString("") + currentKey + separator);
      buffer.append(decodeString("") + account.getAddress() + separator);
      buffer.append(decodeString("") + account.isVerified() + separator);
      buffer.append(decodeString("") +
      account.isEnabled2() + separator);
      // The second timeout is written only when its flag is set.
      if(account.isEnabled2())
         buffer.append(decodeString("") + account.getTimeout2() + separator);
      else buffer.append(decodeString(""));
      buffer.append(decodeString("") + account.isDirty() + separator);
      buffer.append(decodeString("") + account.getValidFrom() + separator);
      buffer.append(decodeString("") + account.getValidUntil() + separator);

      list = account.getWhitelist();
      title = new String();
      for(int i=0; i<list.size(); i++)
         title += (String)list.get(i) + " ";

      buffer.append(decodeString("") + title.trim() + separator);
      list = account.getBlacklist();
      title = new String();
      for(int i=0; i<list.size(); i++)
         title += (String)list.get(i) + " ";

      buffer.append(decodeString("") + title.trim() + separator);
      // Uses the same prefix-plus-name key scheme as the other per-account entries.
      properties.setProperty(decodeString("") + currentKey, buffer.toString());
      buffer.delete(0, buffer.length());
   }

   /*******************************************************************
    * Stores the settings of a mailing under its name.
    * @param account
    * @exception Exception
    ***************************************************************** 2 */
   private void writeDetailEntry(Account account) throws Exception
   {
      // Reached only after an instanceof Mailing check, so the cast holds.
      Mailing charter = (Mailing) account;
      buffer = new StringBuffer();

      currentKey = charter.getName();

      buffer.append(decodeString("") + currentKey + separator);
      buffer.append(decodeString("") + charter.getAddress() + separator);
      buffer.append(decodeString("") + charter.getTimeout() + separator);
      buffer.append(decodeString("") + charter.isVerified() + separator);
      buffer.append(decodeString("") + charter.isEnabled2() + separator);
      if (charter.isEnabled2())
         buffer.append(decodeString("") + charter.getTimeout2() + separator);
      else buffer.append(decodeString(""));
      buffer.append(decodeString("") + charter.isScheduled() + separator);
      if (charter.isScheduled())
         buffer.append(decodeString("") + charter.getBatchSize() + separator);
      else buffer.append(decodeString(""));

      // getTransport() is dereferenced directly. If it returns null, the NullPointerException
      // propagates to isEnabled, which leaves this mailing out of its list and prints the trace
      // only in debug mode.
      buffer.append(decodeString("") + charter.getTransport().getDescription() + separator);
      buffer.append(decodeString("") + charter.isDirty() + separator);
      buffer.append(decodeString("") + charter.getValidFrom() + separator);
      buffer.append(decodeString("") + charter.getValidUntil() + separator);
      buffer.append(decodeString("") + charter.isPeriodic() + separator);
      buffer.append(decodeString("") + charter.getRetryLimit() + separator);
      buffer.append(decodeString("") + charter.getPriority() + separator);
      ArrayList whitelist = charter.getWhitelist();
      title = new String();
      for(int i=0; i<whitelist.size(); i++)
         title += (String)whitelist.get(i) + " ";
      buffer.append(decodeString("") + title.trim() + separator);
      ArrayList blacklist = charter.getBlacklist();
      title = new String();
      for(int i=0; i<blacklist.size(); i++)
         title += (String)blacklist.get(i) + " ";
      buffer.append(decodeString("") + title.trim() + separator);

      buffer.append(decodeString("") + charter.isQuiet() + separator);
      buffer.append(decodeString("") + charter.isDebug() + separator);
      buffer.append(decodeString("") + charter.isEnabled2() + separator);
      // The keep-copy, compression and certificate flags are written only for mailings, and the
      // final flag has no trailing separator.
      buffer.append(decodeString("") + charter.isKeepCopy() + separator);
      buffer.append(decodeString("") + charter.isCompressed() + separator);
      buffer.append(decodeString("") + charter.isVerifyCert());

      // The mailing is stored under a decoded prefix plus its name, in the same way as rules and
      // basic accounts.
      properties.setProperty(decodeString("") + currentKey, buffer.toString());
      buffer.delete(0, buffer.length());
   }

   // Reverses the XOR applied to the stored strings.
   private static String decodeString(String str)
   {
      // toCharArray returns a new copy, so the XOR below changes only this array and never the
      // caller's string.
      char[] stringChars = str.toCharArray();
      int stringLength = stringChars.length;

      // For a string of length n of two or more, the loop covers positions 0 to n-1; for a single
      // character it covers position 0.
      for(int i=0; i <= (stringLength > 1 ? stringLength - 1 : 0);i++)
      {
         // encodeArray is the same array under another name, so writes through it change
         // stringChars.
         char[] encodeArray = stringChars;
         int ithPosition = i;

         // Each character is XORed with a key picked by its position modulo five, repeating every
         // five characters: positions 0 and 5 use 47, position 1 uses 40, and position 7 gives 7 %
         // 5 = 2 and uses 90. XOR with the same value twice restores the input, so feeding this
         // method its own output returns the original argument.
         encodeArray[ithPosition] = (char)(encodeArray[ithPosition] ^
         (char)(i % 5 == 0 ? 47 :
                i % 5 == 1 ? 40 :
                i % 5 == 2 ? 90 :
                i % 5 == 3 ? 100 : 126));
      }
      // The modified array is turned into a new String for the caller.
      return new String(stringChars);
   }

}
