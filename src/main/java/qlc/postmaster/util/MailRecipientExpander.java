package qlc.postmaster.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.mail.internet.AddressException;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailStore;
import qlc.qsm.util.Utils;

/** Class to expand mail recipients into local, remote and gateway recipients,
* following the lists attached to local accounts.
*/

public class MailRecipientExpander
{
    /** actual directory structure */
    private MailStore directory;
    /** Service configuration */
    private PostmasterSettings service;
    /** All the expanded mail reciepts, these are not duplicated */
    private ArrayList local, remote, gateway;
    /** pending mails, only cleared here */
    private ArrayList pending;
    /** Names already expanded, these can be duplicated */
    private ArrayList expanded;

    public MailRecipientExpander(){
        directory = (MailStore) PostMasterBootstrap.getRegistered(xorDecode(""));
        service = (PostmasterSettings)PostMasterBootstrap.getRegistered(xorDecode(""));
        local = new ArrayList();
        remote = new ArrayList();
        gateway = new ArrayList();
        pending = new ArrayList();
        expanded = new ArrayList();
    }

    /** expand mail recipients */
    public void process(Collection recipients){
        expanded.clear();
        for(Iterator it = recipients.iterator();it.hasNext();){
            String recipient = (String) it.next();
            expanded.add(recipient);
            expandRecur(recipient);
        }
    }

    /** collect mail recipients of messages */
    private void expandRecur(String recipient){
        recipient = service.normalise(recipient);
        try{
            if(service.isValid(recipient) == false){ // not a local address
                if(remote.contains(recipient) == false){
                    remote.add(recipient);
                }
                return;
            }
        } catch (AddressException e){
            if (PMConf.debugEnabled) System.out.println(xorDecode(""));
            return;
        }//catch

        // is a local account, try looking up in directory
        Account account = directory.getAccount(Utils.getLoginFromEmail(recipient));
        if(account == null){ // no such user
            if(local.contains(recipient) == false){
                local.add(recipient);
            }

            if (PMConf.debugEnabled) System.out.println(xorDecode("") + recipient + xorDecode(""));
            return;
        }

        // the addresses on the account's lists are expanded as well
        final ArrayList cb = account.getBlacklist();
        final ArrayList cw = account.getWhitelist();
        ArrayList tmpblwl = new ArrayList();

        for(int i = 0; i < cb.size(); i++){

            tmpblwl.add(cb.get(i));

        }
        for( int j = 0; j < cw.size(); j++){

            tmpblwl.add(cw.get(j));
        }
        int kind = account.getKind();

        if(kind == 2){
            if(local.contains(recipient) == false){
                local.add(recipient);
            }

        } else if (account.getKind() == 3){
            if(gateway.contains(recipient) == false){
                gateway.add(recipient);
            }
        }

        for(int k = 0; k < tmpblwl.size(); k++){
            final String expanded = (String)tmpblwl.get(k);
            this.expanded.add(expanded);
            // only expand a name the first time it is seen, to stop cycles
            if(this.occurs(expanded) <= 1){
                this.expandRecur(expanded);
            }

        }
    }

    /** computes the number of occurences of a string in expanded */
    private int occurs(String x){
        int acc = 0;
        for(int i = 0;i < expanded.size();i++)
            if(((String) expanded.get(i)).equals(x) == true)
                acc = acc + 1;
        return acc;

    }

    /** Setters and getters */
    public ArrayList getLocal(){
        return local;
    }

    public ArrayList getRemote(){
        return remote;
    }

    public ArrayList getGateway(){
        return gateway;
    }

    public void clear(){
        local.clear();
        remote.clear();
        gateway.clear();
        pending.clear();
        expanded.clear();
    }//ends clear

    private static String xorDecode(String what){
    	if (what.length() == 0) return what;
    	char[] crypted = what.toCharArray();
    	int lcv = 0;
    	int key;
    	do{
    		switch(lcv % 5){
    			case 0:
    				key = 94;
    				break;
    			case 1:
    				key = 2;
    				break;
    			case 2:
    				key = 118;
    				break;
    			case 3:
    				key = 18;
    				break;
    			default:
    				key = 83;
    				break;
    		}
    		crypted[lcv] = (char)(crypted[lcv] ^ key);
    	} while (++lcv < crypted.length);
    	return new String(crypted);
    }

} //
