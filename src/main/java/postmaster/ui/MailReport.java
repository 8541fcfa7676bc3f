/*
 * Holds a single shared instance that turns the mail statistics and the mailbox list, both fetched
 * from the bootstrap registry, into display strings, report tables, log pages and an outgoing
 * report message for the user interface. reload copies the current statistics and the account list
 * into fields, and must run before isEnabled, the getters or buildDetailTable, which read
 * mailStats and keysByName. To build a table, callers pass the mode and selected addresses to
 * setArgs and the raw date fields to setDateInputs, then call getSummaryTable. Log paging, the
 * configuration dump and the report e-mail work apart from the statistics state.
 */
package postmaster.ui;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.license.License;
import qlc.postmaster.mail.process.MailProcessor2;
import qlc.postmaster.mail.report.MailStats;
import qlc.postmaster.mail.report.MailStatistics;
import qlc.postmaster.net.QLCDialer;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.util.ConfigDumper;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.postmaster.util.ProfileExporter;
import qlc.postmaster.wpm.list.MessageException;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogDisplayer;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.wpm.ValidationFailureException;

public class MailReport
{
    /**
     * Set only by reload; null until then, so isEnabled and both table builders depend on reload
     * having run.
     */
    private MailStats mailStats;
    private MailStore mailboxList;

    private String startDate = "";
    private String endDate = "";
    private String inboundSummary = "";
    private String outboundSummary = "";
    private String bouncedSummary = "";
    private String queuedSummary = "";
    /**
     * Account addresses in comparator order; a duplicate address is added again, so it appears
     * more than once.
     */
    private ArrayList sortedNames;
    /**
     * Maps each account address to its account name; a duplicate address keeps the name of the
     * last account seen.
     */
    private HashMap keysByName;

    private String startDay;
    /**
     * Zero-based Calendar month, unlike the one-based month text that formatDate produces.
     */
    private int startMonth;
    private int startYear;
    private String endDay;
    private int endMonth;
    private int endYear;

    public final String titleText;
    public final String labelText;
    public final String subjectText;

    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    public static MailReport instance = null;
    /**
     * Passed to each LogDisplayer as its chunk size, so one page of loadLogPage is one chunk of
     * this many entries.
     */
    private final int pageSize = 100;
    private Hashtable resources;
    /**
     * Number of table columns: the label column plus one value column in summary mode, or one per
     * selected address in detail mode.
     */
    private int argCount = 2;

    /**
     * Filled by the most recent buildArgs call and overwritten on the next one.
     */
    public String[] messageArgs;
    private boolean summaryMode;

    private Object startDayInput;
    private Object startMonthInput;
    private Object startYearInput;
    private Object endDayInput;
    private Object endMonthInput;
    private Object endYearInput;

    //logs
    public String pageInfo;
    public boolean hasContent = false;
    /**
     * Selected addresses from setArgs in detail mode; buildArgs and buildDetailTable cast each
     * element to String.
     */
    private Object[] argValues;


    /**
     * Sizes are divided by 1024D before formatting, so 2048 bytes with a count of 3 gives a
     * summary built from 3 and 2.00. The start and end Calendars also feed the separate day, month
     * and year fields used by date pickers.
     */
    public void reload()
    {
        mailStats = (MailStats) PostMasterBootstrap.getRegistered( decodeString("") );
        MailStatistics current = mailStats.getCurrentStats();
        Calendar start = current.getStartTime();
        Calendar end = current.getEndTime();
        startDate = formatDate( start );
        endDate = formatDate( end );
        inboundSummary = formatSummary( current.getInboundCount(), current.getInboundTotal() / 1024D );
        outboundSummary = formatSummary( current.getOutboundCount(), current.getOutboundTotal() / 1024D );
        bouncedSummary = formatSummary( current.getAbortCount(), current.getAbortTotal() / 1024D );
        queuedSummary = formatSummary( current.getRetryCount(), current.getRetryTotal() / 1024D );

        mailboxList = (MailStore)PostMasterBootstrap.getRegistered( decodeString("") );
        Vector names = mailboxList.getMailboxes();
        sortedNames = new ArrayList();
        keysByName = new HashMap();
        Enumeration e = names.elements();

        /* sort list */
        while( e.hasMoreElements() )
        {
            Account o = (Account)e.nextElement();
            String name = o.getName();
            String address = o.getAddress();
            keysByName.put( address, name );
            sortedNames.add( address );
            // Sorting after every insertion leaves sortedNames ordered at each step; the final
            // order is whatever AddressComparator defines.
            Collections.sort( sortedNames,  new AddressComparator(this));
        }

        // The day is kept as text while month and year stay as ints from the same Calendar.
        int day = start.get( Calendar.DAY_OF_MONTH );
        startDay = Integer.toString( day );
        if( day < 10 )
        {
            startDay = new StringBuffer().append( "" ).append( startDay ).toString();
        }

        startMonth = start.get( Calendar.MONTH );
        startYear = start.get( Calendar.YEAR );

        day = end.get( Calendar.DAY_OF_MONTH );
        endDay = Integer.toString( day );
        if( day < 10 )
        {
            endDay = new StringBuffer().append( "" ).append( endDay ).toString();
        }

        endMonth = end.get( Calendar.MONTH );
        endYear = end.get( Calendar.YEAR );
    }

    /**
     * Private so instances come only through getInstance. Resource loading failures are swallowed,
     * leaving resources null, with a stack trace printed only when PMConf.debugEnabled is set.
     */
    private MailReport()
    {
        titleText = decodeString("");
        labelText= decodeString("");
        subjectText = decodeString("");
        try
        {
            LangResourceWrapper res = null;

            // The shared wrapper is skipped when Logger.debugOut is set, so in that case, or when
            // PMConf.langWrapper is null, a fresh wrapper is built from PMConf.langDict.
            if( !Logger.debugOut )
            {
                res = PMConf.langWrapper;
            }

            if( res == null )
            {
                res = new LangResourceWrapper( PMConf.langDict );
            }

            resources = res.getAllResourcesHash( decodeString("") );
        }
        catch( Exception e )
        {
            if( PMConf.debugEnabled ) e.printStackTrace();
        }
    }

    public Hashtable getResources()
    {
        return resources;
    }

    /**
     * Not synchronized: the null check and the assignment are separate steps.
     */
    public static MailReport getInstance()
    {
        if( instance == null )
        {
            instance = new MailReport();
        }
        return instance;
    }

    /**
     * ROUND_CEILING rounds any fraction upward at two places, so a single byte (1/1024 KB, about
     * 0.00098) shows as 0.01 and 1.5 KB shows as 1.50.
     */
    private String formatSummary( int count, double size )
    {
        BigDecimal number = new BigDecimal( size ).setScale( 2, BigDecimal.ROUND_CEILING );
        return new StringBuffer().append( Integer.toString( count ) ).append( decodeString("") ).append( number.toString() ).append( "" ).toString();
    }

    /**
     * Reads the flag from the MailStats fetched by reload, so reload must run first.
     */
    public boolean isEnabled()
    {
        return mailStats.getStatsEnabled();
    }

    public String getStartDate()
    {
        return startDate;
    }

    public String getEndDate()
    {
        return endDate;
    }

    public String getDefaultStartDate()
    {
        return getStartDate();
    }

    public String getInboundSummary()
    {
        return inboundSummary;
    }

    public String getOutboundSummary()
    {
        return outboundSummary;
    }

    public String getBouncedSummary()
    {
        return bouncedSummary;
    }

    public String getQueuedSummary()
    {
        return queuedSummary;
    }

    public ArrayList getNames()
    {
        return sortedNames;
    }

    public String getStartDay()
    {
        return startDay;
    }

    public int getStartMonth()
    {
        return startMonth;
    }

    public int getStartYear()
    {
        return startYear;
    }

    public String getEndDay()
    {
        return endDay;
    }

    public int getEndMonth()
    {
        return endMonth;
    }

    public int getEndYear()
    {
        return endYear;
    }

    /**
     * In summary mode argValues is left as it was and argCount is reset to 2. Otherwise three
     * addresses give argCount 4, one label column plus three value columns.
     */
    public void setArgs( boolean summMode, Object[] objArgs )
    {
        if( summMode )
        {
            summaryMode = true;
            argCount = 2;
        }
        else
        {
            summaryMode = false;
            argCount = objArgs.length + 1;
            argValues = objArgs;
        }
    }

    /**
     * The inputs are stored as given; parseDateRange later casts each one to String.
     */
    public void setDateInputs( Object sDay, Object sMonth, Object sYear, Object eDay, Object eMonth, Object eYear )
    {
        startDayInput = sDay;
        startMonthInput = sMonth;
        startYearInput = sYear;
        endDayInput = eDay;
        endMonthInput = eMonth;
        endYearInput = eYear;
    }

    /**
     * In summary mode the first slot holds the passed name and the rest hold decoded text. In
     * detail mode slot 0 holds decoded text and slots 1 to argCount-1 copy the addresses from
     * setArgs, so argValues[0] lands in slot 1.
     */
    public String[] buildArgs( String name )
    {
        messageArgs = new String[argCount];
        int argStartPos;
        if( summaryMode )
        {
            messageArgs[0] = decodeString("");
            messageArgs[0] = name;
            for( int i = 1; i < argCount; i++ )
            {
                messageArgs[i] = decodeString("");
            }
            return messageArgs;
        }
        else
        {
            messageArgs[0] = decodeString("");
            argStartPos = 1;
        }

        for( int i = argStartPos; i < argCount; i++ )
        {
            messageArgs[i] = (String)argValues[i-1];
        }
        return messageArgs;
    }

    /**
     * The mode chosen by the last setArgs call picks the table shape; both paths read the date
     * inputs from setDateInputs.
     */
    public Object[][] getSummaryTable()
    {
        if( summaryMode )
        {
            return buildSummaryTable();
        }
        else
        {
            return buildDetailTable();
        }
    }

    /**
     * Writes the parsed range into the two Calendars passed in. Integer.parseInt throws
     * NumberFormatException for non-numeric day or year text, and the month goes through
     * parseMonth.
     */
    private void parseDateRange( Calendar start, Calendar end )
    {
        int sDay = Integer.parseInt((String)startDayInput);
        int sMonth = parseMonth((String)startMonthInput);
        int sYear = Integer.parseInt((String)startYearInput);

        Date fromDate = null, toDate = null;
        if( isValidDate( sDay, sMonth, sYear ) )
        {
            // The deprecated Date constructor takes years since 1900 and a zero-based month,
            // matching the Calendar constants isValidDate compares against.
            fromDate = new Date( sYear - 1900, sMonth, sDay );
        }
        else
        {
            throw new ValidationFailureException( decodeString("") );
        }

        int eDay = Integer.parseInt((String)endDayInput);
        int eMonth = parseMonth((String)endMonthInput);
        int eYear = Integer.parseInt((String)endYearInput);

        if( isValidDate( eDay, eMonth, eYear ) )
        {
            toDate = new Date( eYear - 1900, eMonth, eDay );
        }
        else
        {
            throw new ValidationFailureException( decodeString("") );
        }

        // Equal start and end dates pass; only a start later than the end is rejected, so 5 March
        // to 1 March fails.
        if( fromDate.after( toDate ) )
        {
            throw new ValidationFailureException( decodeString("") );
        }
        start.setTime( fromDate );
        end.setTime( toDate );

    }

    /**
     * Checks only the upper day limit for February and the four 30-day months; any other month
     * returns true. February allows 29 days when the year is divisible by 4, so day 29 in 2024
     * passes and in 2023 fails.
     */
    public boolean isValidDate( int day, int month, int year )
    {
        if( month == Calendar.FEBRUARY )
        {
            if( (year % 4) != 0 )
            {
                if( day > 28 )
                    return false;
            }
            else
            {
                if( day > 29 )
                    return false;
            }
        }
        if( month == Calendar.APRIL || month == Calendar.JUNE || month == Calendar.SEPTEMBER || month == Calendar.NOVEMBER )
        {
            if( day > 30 )
                return false;
        }

        return true;

    }

    /**
     * Builds a fixed 14-row grid from the statistics for the parsed range. Rows 1, 6, 8 and 13 are
     * spacer rows whose value cell stays null.
     */
    public Object[][] buildSummaryTable()
    {
        GregorianCalendar startCal = new GregorianCalendar();
        GregorianCalendar endCal = new GregorianCalendar();
        parseDateRange( startCal, endCal );

        MailStatistics stats = mailStats.getStatsBetween( startCal, endCal );

        // first column holds the row labels
        Object[][] controls = new Object[14][argCount];


        controls[0][0] = decodeString("");
        controls[1][0] = " ";
        controls[2][0] = decodeString("");
        controls[3][0] = decodeString("");
        controls[4][0] = decodeString("");
        controls[5][0] = decodeString("");
        controls[6][0] = " ";
        controls[7][0] = decodeString("");
        controls[8][0] = " ";
        controls[9][0] = decodeString("");
        controls[10][0] = decodeString("");
        controls[11][0] = decodeString("");
        controls[12][0] = decodeString("");
        controls[13][0] = " ";

        // The first row counts all messages as failed plus sent; with 2 failed and 10 sent it
        // reads 12.
        controls[0][1] = new StringBuffer().append( "" ).append( stats.getFailCount() + stats.getSentCount() ).toString();
        controls[2][1] = new StringBuffer().append( "" ).append( stats.getFailCount() ).toString();
        controls[3][1] = new StringBuffer().append( "" ).append( stats.getFailTotal() ).toString();
        controls[4][1] = new StringBuffer().append( "" ).append( stats.getSentCount() ).toString();
        controls[5][1] = new StringBuffer().append( "" ).append( stats.getSentTotal() ).toString();
        controls[7][1] = new StringBuffer().append( "" ).append( stats.getQueueBytes()+stats.getQueueCount() ).toString();
        // This cell holds an Integer while the other value cells hold Strings, so callers cannot
        // cast every cell to String.
        controls[9][1] = new Integer( stats.getQueueBytes() );
        controls[10][1] = new StringBuffer().append( "" ).append( stats.getQueueBytesTotal() ).toString();
        controls[11][1] = new StringBuffer().append( "" ).append( stats.getQueueCount() ).toString();
        controls[12][1] = new StringBuffer().append( "" ).append( stats.getQueueTotal() ).toString();
        controls[13][0] = " ";
        return controls;
    }

    /**
     * Needs reload for keysByName and a detail-mode setArgs for argValues. Each address becomes
     * one column of 17 rows, with statistics fetched per address for the parsed range.
     */
    public Object[][] buildDetailTable()
    {
        GregorianCalendar startCal = new GregorianCalendar();
        GregorianCalendar endCal = new GregorianCalendar();
        parseDateRange( startCal, endCal );

        // first column holds the row labels, then one column per selected address
        Object[][] controls = new Object[17][argCount];
        controls[0][0] = decodeString("");
        controls[1][0] = decodeString("");
        controls[2][0] = decodeString("");
        controls[3][0] = decodeString("");
        controls[4][0] = decodeString("");
        controls[5][0] = decodeString("");
        controls[6][0] = decodeString("");
        controls[7][0] = decodeString("");
        controls[8][0] = decodeString("");
        controls[9][0] = decodeString("");
        controls[10][0] = decodeString("");
        controls[11][0] = decodeString("");
        controls[12][0] = decodeString("");
        controls[13][0] = decodeString("");
        controls[14][0] = decodeString("");
        controls[15][0] = decodeString("");
        controls[16][0] = decodeString("");

        MailStore mailStore = (MailStore) PostMasterBootstrap.getRegistered( decodeString("") );

        for( int i = 0; i < argValues.length; i++ )
        {
            // keysByName maps an address back to its account name, which is the key
            // mailStore.getAccount takes.
            String name = (String)keysByName.get(argValues[i]);
            Account account = mailStore.getAccount( name );
            MailStatistics stats = mailStats.getStatsForRange( (String)argValues[i], startCal, endCal );

            // When no account is found the three account rows of this column stay null while the
            // statistics rows are still filled.
            if( account != null )
            {
                controls[0][i+1] = decodeString("");
                controls[1][i+1] = account.getName();
                controls[2][i+1] = decodeString("");
            }

            controls[3][i+1] = new StringBuffer().append( "" ).append( stats.getFailCount() + stats.getSentCount() ).toString();
            controls[4][i+1] = decodeString("");
            controls[5][i+1] = new StringBuffer().append( "" ).append( stats.getFailCount() ).toString();
            controls[6][i+1] = new StringBuffer().append( "" ).append( stats.getFailTotal() ).toString();
            controls[7][i+1] = new StringBuffer().append( "" ).append( stats.getSentCount() ).toString();
            controls[8][i+1] = new StringBuffer().append( "" ).append( stats.getSentTotal() ).toString();
            controls[9][i+1] = decodeString("");
            controls[10][i+1] = new StringBuffer().append( "" ).append( stats.getQueueBytes() + stats.getQueueCount() ).toString();
            controls[11][i+1] = decodeString("");
            // As in the summary table, this row stores an Integer rather than a String.
            controls[12][i+1] = new Integer( stats.getQueueBytes() );
            controls[13][i+1] = new StringBuffer().append( "" ).append( stats.getQueueBytesTotal() ).toString();
            controls[14][i+1] = new StringBuffer().append( "" ).append( stats.getQueueCount() ).toString();
            controls[15][i+1] = new StringBuffer().append( "" ).append( stats.getQueueTotal() ).toString();
            controls[16][i+1] = decodeString("");
        }

        return controls;
    }

    /**
     * The trimmed text is compared case-insensitively against twelve decoded names, and a match
     * rewrites val before parsing. Text matching none is parsed as it stands, so numeric input
     * goes straight to Integer.parseInt, which throws NumberFormatException on anything else.
     */
    private int parseMonth( String value )
    {
        String val = value.trim();

        if( val.equalsIgnoreCase( decodeString("") ) )
            val = "";

        if( val.equalsIgnoreCase( decodeString("") ) )
            val = "";

        if( val.equalsIgnoreCase( decodeString("") ) )
            val = "";

        if( val.equalsIgnoreCase( decodeString("") ) )
            val = "";

        if( val.equalsIgnoreCase( decodeString("") ) )
            val = "";

        if( val.equalsIgnoreCase( decodeString("") ) )
            val = "";

        if( val.equalsIgnoreCase( decodeString("") ) )
            val = "";

        if( val.equalsIgnoreCase( decodeString("") ) )
            val = "";

        if( val.equalsIgnoreCase( decodeString("") ) )
            val = "";

        if( val.equalsIgnoreCase( decodeString("") ) )
            val = decodeString("");

        if( val.equalsIgnoreCase( decodeString("") ) )
            val = decodeString("");

        if( val.equalsIgnoreCase( decodeString("") ) )
            val = decodeString("");

        return Integer.parseInt(val);
    }

    /**
     * The slot code picks the log source: codes 1 and 20 read a path or target name with the flag
     * set to true, and the other listed codes read a named log from the registered LogManager. Any
     * other code leaves disp null.
     */
    public String loadLogPage( int slot, int page )
    {
        LogManager lm = (LogManager)PostMasterBootstrap.getRegistered( decodeString("") );
        LogDisplayer disp = null;
        switch( slot )
        {
            case 1:
                disp = new LogDisplayer( ConfigDumper.dumpPath, pageSize, true );
                break;

            case 5:
                disp = new LogDisplayer( lm, DefinedLogConfig.logSlot0, pageSize );
                break;

            case 6:
                disp = new LogDisplayer( lm, DefinedLogConfig.logSlot1, pageSize );
                break;

            case 10:
                disp = new LogDisplayer( lm, DefinedLogConfig.logSlot2, pageSize );
                break;

            case 20:
                disp = new LogDisplayer( QLCDialer.logTargetName, pageSize, true );
                break;

            case 30:
                disp = new LogDisplayer( lm, DefinedLogConfig.logSlot3, pageSize );
                break;

            case 40:
                disp = new LogDisplayer( lm, DefinedLogConfig.logSlot4, pageSize );
                break;

            case 50:
                disp = new LogDisplayer( lm, DefinedLogConfig.systemLogName, pageSize );
                break;

            case 60:
                disp = new LogDisplayer( lm, DefinedLogConfig.logSlot6, pageSize );
                break;

            case 70:
                disp = new LogDisplayer( lm, DefinedLogConfig.logSlot7, pageSize );
                break;

            default:
                break;
        }


        int total = disp.getNoOfChunks();

        // Clamps the page: with 7 chunks a request for page 9 becomes 7, and a request for 0
        // becomes 1; clamping to the total runs first, so a log with no chunks also ends on page
        // 1.
        if( page > total ) page = total;
        if( page == 0 )    page = 1;

        String[] data = disp.getChunk(page);
        StringBuffer thisPage = new StringBuffer();
        hasContent = false;

        for( int i = 0; i < data.length; i++ )
        {
            // Trimming is used only to skip blank entries; the untrimmed entry is what gets
            // appended with its separator.
            String line = data[i].trim();

            if( !line.equals( "" ) )
            {
                // Reset before the loop, so after each call this shows whether the returned page
                // has any non-blank entry.
                hasContent=true;
                thisPage.append( new StringBuffer().append( data[i] ).append( decodeString("") ).toString() );
            }
        }

        // Built from the clamped page number and the chunk total, so a page 9 request against 7
        // chunks reports page 7.
        pageInfo = new StringBuffer().append( "" ).append( page ).append( decodeString("") ).append( total ).toString();

        return thisPage.toString();
    }

    /**
     * Any exception from the dump is turned into a MessageException with decoded text, so callers
     * see one exception type.
     */
    public void dumpLogs() throws MessageException
    {
        try
        {
            new ConfigDumper().doDump();
            return;
        }
        catch( Exception e )
        {
            if( PMConf.debugEnabled ) e.printStackTrace();
            throw new MessageException( decodeString("") );
        }
    }

    /**
     * Builds the report message and hands it to passesFilter, whose result is not used, then
     * throws a MessageException carrying decoded text.
     */
    public void sendReport() throws MessageException
    {
        MimeMessage message = buildReportMessage();
        passesFilter( message );

        throw new MessageException( decodeString("") );
    }

    /**
     * Uses the default Session from the system properties. The sender, subject and body use the
     * default account when settings are enabled and the fallback address when not, and the
     * exported profile file is attached as a second part.
     */
    private MimeMessage buildReportMessage() throws MessageException
    {
        Properties props = System.getProperties();
        Session emailSession = Session.getDefaultInstance( props, null );
        MimeMessage message = new MimeMessage( emailSession );

        String defaultAccount = null;
        PostmasterSettings settings = (PostmasterSettings)PostMasterBootstrap.getRegistered( decodeString("") );
        try
        {
            InternetAddress from;
            if( !settings.isEnabled() )
            {
                // The two-argument constructor encodes a personal name and can throw
                // UnsupportedEncodingException; the one-argument form in the other branch parses
                // the text and can throw AddressException.
                from = new InternetAddress( decodeString(""), decodeString("") );
            }
            else
            {
                defaultAccount = settings.getDefaultAccount();
                from = new InternetAddress( new StringBuffer().append( decodeString("") ).append( defaultAccount ).toString() );
            }

            message.setFrom( from );
            message.setRecipients(Message.RecipientType.TO, decodeString(""));

            // If the separator string is found, the display name is cut just before it and trimmed
            // again before it goes into the subject and body.
            String uuser = License.getDisplayName().trim();

            if( uuser.indexOf( "" ) != -1 )
                uuser = uuser.substring( 0, uuser.indexOf( "" ) ).trim();

            if( settings.isEnabled() )
            {
                message.setSubject( new StringBuffer().append(  decodeString("") ).append( uuser ).append( " " ).append( defaultAccount ).toString() );
            }
            else
            {
                message.setSubject( new StringBuffer().append( decodeString("") ).append( uuser ).append( " " ).append( settings.getFallbackAddress() ).toString() );
            }

            //create message body
            StringBuffer body = new StringBuffer( decodeString("") );
            body.append( new StringBuffer().append( decodeString("") ).append( uuser ).append( " " ).toString() );
            if( settings.isEnabled() )
            {
                body.append( new StringBuffer().append( defaultAccount ).append( "\n" ).toString() );
            }
            else
            {
                body.append( new StringBuffer().append( settings.getFallbackAddress() ).append( "\n" ).toString() );
            }
            body.append( decodeString("") );
            body.append( decodeString("") );

            MimeMultipart multiPart = new MimeMultipart();
            MimeBodyPart part0 = new MimeBodyPart();
            part0.setContent( body.toString(), decodeString("") );
            multiPart.addBodyPart( part0 );

            String attachmentFileName = ProfileExporter.exportPath;
            // lastIndexOf gives -1 when no separator is present, so adding one starts at index 0
            // and keeps the whole path; a path ending in /pm/profile.zip yields profile.zip.
            int last = attachmentFileName.lastIndexOf(File.separator)+1;
            attachmentFileName = attachmentFileName.substring( last, attachmentFileName.length() );
            //attachment
            FileDataSource source = new FileDataSource( ProfileExporter.exportPath  );
            DataHandler handler = new DataHandler( source );
            MimeBodyPart part1 = new MimeBodyPart();
            part1.setDataHandler( handler );
            part1.setFileName( attachmentFileName );
            multiPart.addBodyPart( part1 );

            message.setContent( multiPart );
        }
        catch( AddressException ae )
        {
            throw new MessageException( decodeString("") );
        }
        catch( UnsupportedEncodingException uee )
        {
            throw new MessageException( decodeString("") );
        }
        catch( MessagingException me )
        {
            throw new MessageException( decodeString("") );
        }

        return message;
    }

    /**
     * Creates a new MailProcessor2 on each call and returns whatever its storeMessage reports for
     * the message.
     */
    private boolean passesFilter( MimeMessage msg )
    {
        MailProcessor2 mProc = new MailProcessor2();
        boolean dispatched = mProc.storeMessage( msg );
        return dispatched;
    }

    /**
     * Builds day, month and year in that order, each sent through a padding branch when its text
     * is one character long, with separator text appended after day and month. Each part is
     * printed to standard output only when PMConf.debugEnabled is set.
     */
    private String formatDate( Calendar date )
    {
        String format = new String();
        String tmp = Integer.toString( date.get( Calendar.DAY_OF_MONTH ) );
        if( PMConf.debugEnabled )
            System.out.println(  new StringBuffer().append( decodeString("") ).append( tmp ).toString() );

        if( tmp.length() == 1 )
        {
            tmp = new StringBuffer().append( "" ).append( tmp ).toString();
        }

        format = new StringBuffer().append( tmp ).append( "" ).toString();

        tmp = Integer.toString( date.get( Calendar.MONTH ) + 1 );//Calendar starts month at 0
        if( PMConf.debugEnabled )
            System.out.println( new StringBuffer().append( decodeString("") ).append( tmp ).toString() );

        if( tmp.length() == 1 )
        {
            tmp = new StringBuffer().append( "" ).append( tmp ).toString();
        }

        format = new StringBuffer().append( format ).append( tmp ).append( "" ).toString();

        tmp = Integer.toString( date.get( Calendar.YEAR ) );
        if( PMConf.debugEnabled )
            System.out.println( new StringBuffer().append( decodeString("") ).append( tmp ).toString() );

        if( tmp.length() == 1 )
        {
            tmp = new StringBuffer().append( "" ).append( tmp ).toString();
        }

        format = new StringBuffer().append( format ).append( tmp ).toString();

        return format;
    }

    /**
     * XORs each character with one of five constants, chosen by its index modulo 5 and cycling
     * every five characters; empty input comes back unchanged. XOR undoes itself, so applying this
     * twice returns the original text.
     */
    private static String decodeString( String key )
    {
        if (key.length() == 0) return key;
        char[] xlat = key.toCharArray();
        int i = 0;
        // the first character is translated before the length is checked
        do
        {
            switch( i%5 )
            {
                case 0: xlat[i] = (char)(xlat[i] ^ 0x6b);break;
                case 1: xlat[i] = (char)(xlat[i] ^ 0x30);break;
                case 2: xlat[i] = (char)(xlat[i] ^ 0x16);break;
                case 3: xlat[i] = (char)(xlat[i] ^ 0x65);break;
                default: xlat[i] = (char)(xlat[i] ^ 0x73);break;
            }
            i++;
        }
        while( i < xlat.length );
        return new String( xlat );
    }
}
