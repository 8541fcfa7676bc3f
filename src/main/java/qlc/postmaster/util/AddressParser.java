/*
 * Turns a list of raw address strings into EmailAddress objects that hold the original text, a
 * full name, a login, a domain and a rebuilt address. getAddresses walks the list in order and
 * hands each string to decide, which first cuts out one comment span via removeComments and
 * unComment. decide then isolates the address part and splits it at its last separator into login
 * and domain, trying several cut points to find where the name ends. The settings object is looked
 * up once, when the class loads, and supplies the domain whenever an address has no separator.
 */
package qlc.postmaster.util;

import java.util.ArrayList;

import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;

/**
 * Parses One Or More EmailAddresses From A Given ArrayList
 */
public class AddressParser {
    
    /**
     * Shared by every instance; set only by the static initializer and read only by decide, for
     * the fallback domain.
     */
    private static PostmasterSettings service = null;
    
    static {
        // Runs once at class initialization, before any instance exists; the registry key is
        // produced by decodeString at that moment.
        service = (PostmasterSettings)PostMasterBootstrap.getRegistered(decodeString(""));
    }

    public AddressParser() {
    }

    /**
     * Parses The Arraylist Of EmailAddresses By Decoding Them Into Their Elements
     * @return ArrayList[EmailAddress]
     */
    public ArrayList getAddresses(ArrayList addresses) {
        ArrayList parsedAddrs = new ArrayList();
        EmailAddress m = null;
        // Each element must be a String, or the cast throws ClassCastException; output keeps input
        // order with exactly one result per input.
        for(int i = 0; i < addresses.size(); ++i) {
            String addr = (String)addresses.get(i);
            m = decide(addr);
            parsedAddrs.add(m);
        }
        parsedAddrs.trimToSize();
        return parsedAddrs;
    }

    /**
     * Splits A Single Address Into Its Login, Domain And Full Name
     */
    private EmailAddress decide(String addr) {
        String em = "";
        String mailAddr = "";
        String name = "";
        String domain = "";
        int first = 0;
        int i=0;
        String temp = addr;
        int last = 0;
        // Comments are removed first so that delimiters inside them cannot shift the cut points
        // found below.
        temp = removeComments(temp);
        
        // This Bit Gets The Full Email Address...
        last = temp.lastIndexOf("", temp.length());
        // With no opening delimiter, the address is the text before the first closing delimiter,
        // or the whole string if there is none.
        if(last == -1) {
            if((first=temp.indexOf("", 0)) != -1)
                mailAddr = temp.substring(0, first);
            else
                mailAddr = temp;
        }
        else {
            // Otherwise the address is the text after the last opening delimiter, cut at the next
            // closing delimiter.
            String tail = new String(temp.substring(last+1, temp.length()));
            if((first=tail.indexOf("", 0)) != -1)
                mailAddr = tail.substring(0, first);
            else
                mailAddr = tail;
        }

        // This is the last login/domain separator, so a login that contains the same character
        // keeps it.
        last = mailAddr.lastIndexOf("", mailAddr.length());

        // Without this separator the whole string is the login and the default domain is used
        if(last == -1) {
            em = mailAddr;
            domain = service.getDefaultAccount();
        }
        else {
            // Three cut points are tried in order: a delimiter, then a space, then another
            // delimiter; the first one found splits name (before it) from login (between it and
            // the separator).
            domain = mailAddr.substring(last+1, mailAddr.length());
            i = mailAddr.lastIndexOf("",last);
            if ( i != -1) {
                em = mailAddr.substring(i+1, last);
                name = mailAddr.substring(0,i);
            }
            else {
                // check for space. 
                i = mailAddr.lastIndexOf(" ",last);
                if (i != -1) {
                    em = mailAddr.substring(i+1, last);
                    name = mailAddr.substring(0,i);
                }
                else {
                    i = mailAddr.lastIndexOf("",last);
                    if (i != -1)  
                        em = mailAddr.substring(i+1, last);
                    else {
                        // No cut point was found, so the login is everything before the separator,
                        // and the name has to come from the comment-free text.
                        em = mailAddr.substring(0, last);
                        // The full name is taken from the comment-free original string
                        try {
                            // If the indexes here fall outside the string, the exception is
                            // swallowed and name stays empty, so one odd address does not abort
                            // the whole list.
                            last = temp.lastIndexOf("", temp.length());

                            if(last != -1) {
                                i = temp.lastIndexOf("", last-1);
                                if(i != -1)
                                    name = temp.substring(i, last);
                                else
                                    name = temp.substring(0, last);
                            }
                        } catch(StringIndexOutOfBoundsException e) {}
                    }
                }
            }
        }

        // Trimming keeps the spaces around delimiters out of the login and the domain.
        em = em.trim();
        domain = domain.trim();
        
        // The rebuilt address joins the trimmed login and domain, so it can differ from the raw
        // text stored by setAddress.
        mailAddr = new String(new StringBuffer().append(em.trim()).append("").append(domain.trim()).toString());

        EmailAddress m = new EmailAddress();
        m.setAddress(addr);       // Set Address To Initial String Given
        m.setFullName(name);
        m.setLogin(em);
        m.setDomain(domain);
        m.setEmailAddress(mailAddr);

        return m;
    }


    /**
     * Looks for a comment start and end; when both are found the range
     * between them is cut out of the string.
     */
    private String removeComments(String p) {
        // f marks that a start marker was found and g that an end marker was found. Each pass
        // looks for the next start marker after x, then for the first end marker anywhere in the
        // string. The loop stops at the first end marker, or when start markers run out.
        int x = 0;
        int y = 0;
        boolean f = false;
        boolean g = false;
        boolean c = false;
        main_loop:
        while(true) {
            boolean found;
            if(c) {
                x = p.indexOf("", x);
                if(x == -1)
                    break;
                f = true;
                c = false;
                found = true;
            }
            else {
                x = p.indexOf("", x+1);
                found = false;
            }
            while(true) {
                if(found) {
                    if(!f)
                        continue main_loop;
                    y = p.indexOf("");
                    if(y != -1) {
                        g = true;
                        break main_loop;
                    }
                    continue main_loop;
                }
                if(x == -1)
                    break main_loop;
                f = true;
                found = true;
            }
        }

        // The string comes back unchanged unless both a start and an end marker were located.
        if(!f)
            return p;
        if(g)
            return unComment(p,x,y);
        else
            return p;
    }

    /**
     * Removes characters a through b inclusive; for example, a=3 and b=7 on a ten-character string
     * keep 0-2 and 8-9.
     */
    private String unComment(String p, int a, int b) {
        String left = p.substring(0, a);
        String right = p.substring(b+1, p.length());
        return new StringBuffer().append(left).append(right).toString();
    }
    
    /**
     * Rebuilds a string by XORing each char with one of five fixed values, chosen by its index mod
     * 5. The flag b alternates between checking for the end and transforming one char.
     */
    private static String decodeString(String string) {
        char[] input = string.toCharArray();
        int x1 = input.length;
        boolean b = x1 > 1;
        int i = 0;
        while(true) {
            if (b) {
                if (i >= x1) break;
                b = false;
            } else {
                char[] key = input;
                int offset = i;
                for (;;) {
                    char c = key[offset];
                    int num5;
                    switch (i % 5) {
                        case 0: num5 = 44; break;
                        case 1: num5 = 5; break;
                        case 2: num5 = 103; break;
                        case 3: num5 = 123; break;
                        default: num5 = 113; break;
                    }
                    key[offset] = (char) (c ^ num5);
                    ++i;
                    if (x1 != 0) {
                        break;
                    }
                    key = input;
                    offset = x1;
                }
                b = true;
            }
        }
        return new String(input);
    }
}
