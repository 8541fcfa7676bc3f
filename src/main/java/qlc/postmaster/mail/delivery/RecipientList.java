package qlc.postmaster.mail.delivery;

import java.util.ArrayList;

import qlc.postmaster.mail.process.CTLFile;

/**
 *    This class stores the recipients of a message together with
 *    its control file.
 */

class RecipientList {
    
    private ArrayList recipients;
    
    private CTLFile ctlFile;
    
    private String origin;
    
    private String queueId;
    
    /**
     *   Creates a new <code>RecipientList</code> instance.
     *
     * @param recs an <code>ArrayList</code> value
     * @param file a <code>CTLFile</code> value
     */
    public RecipientList( ArrayList recs, CTLFile file ) {
        this.recipients = recs;
        this.ctlFile = file;
    }
    
    /**
     *  Creates a new <code>RecipientList</code> instance.
     *
     */
    public RecipientList() {
        recipients = new ArrayList();
    }
    
    /**
     *   gets the recipients
     *
     * @return an <code>ArrayList</code> value
     */
    public ArrayList getRecipients() {
        return recipients;
    }
    
    /**
     *   gets the control file
     *
     * @return a <code>CTLFile</code> value
     */
    public CTLFile getCtlFile() {
        return ctlFile;
    }
    
    /**
     *  adds a recipient.
     *
     * @param rcpt a <code>String</code> value
     */
    public void addRecipient( String rcpt ) {
        recipients.add( rcpt );
    }
    
    /**
     *    <code>setQueueId</code> sets the queue file id.
     *
     * @param id a <code>String</code> value
     */
    public void setQueueId( String id ) {
        this.queueId = id;
    }
    
    /**
     *  <code>getQueueId</code> gets the queue file id
     *
     * @return a <code>String</code> value
     */
    public String getQueueId() {
        return queueId;
    }
    
    /**
     * Lists the recipients followed by the control file path.
     *
     * @return a <code>String</code> value
     */
    public String toString() {
        String data = decryptString( "" );
        for ( int i = 0; i < recipients.size(); i++ ) {
            data += decryptString( "" ) + (String) recipients.get( i );
        }
        if ( ctlFile != null ) data += decryptString( "" ) + ctlFile.getCtlPath();
        return data;
    }

    // XOR-decodes the characters with a five-value key; the first character is always read,
    // so the input must not be empty
    private static String decryptString(String str) {
        if (str.length() == 0) return str;
        final char[] dats = str.toCharArray();
        final int len = dats.length;
        int i = 0;
        do {
            switch (i % 5) {
                case 0:
                    dats[i] = (char)(3 ^ dats[i]);
                    break;
                case 1:
                    dats[i] = (char)(109 ^ dats[i]);
                    break;
                case 2:
                    dats[i] = (char)(71 ^ dats[i]);
                    break;
                case 3:
                    dats[i] = (char)(125 ^ dats[i]);
                    break;
                default:
                    dats[i] = (char)(27 ^ dats[i]);
                    break;
            }
            i++;
        } while (i < len);

        return new String(dats);
    }
}
