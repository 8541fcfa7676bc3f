// Stand-in for injektilo.net.dns.DnsConnection (a small DNS client library, which no registry
// serves): queries one name server for the records of a name, handing the query on to the JDK's
// JNDI DNS provider (com.sun.jndi.dns). Written from the callers in qlc.postmaster.mail.delivery
// (MxLookup, MxResolver); only the members they use.
package injektilo.net.dns;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class DnsConnection
{
    private final DirContext context;

    /**
     * Opens a connection to a name server.
     *
     * @param server host name or address of the name server, optionally with ":port"
     * @throws DnsException when no server is given or the DNS provider cannot be set up
     */
    public DnsConnection(String server) throws DnsException
    {
        if (server == null || server.trim().length() == 0)
        {
            throw new DnsException("no name server given");
        }
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        env.put(Context.PROVIDER_URL, "dns://" + server.trim());
        try
        {
            this.context = new InitialDirContext(env);
        }
        catch (NamingException e)
        {
            throw new DnsException("cannot use name server " + server + ": " + e);
        }
    }

    /**
     * Looks up the records of one type for a name.
     *
     * @param name the name to look up
     * @param type the DNS record type number (1 = A, 15 = MX, ...)
     * @return the records found (see DnsRecord); empty when the name or the type has none
     * @throws DnsException when the server cannot be queried
     */
    public Vector lookup(String name, int type) throws DnsException
    {
        String typeName = typeName(type);
        Vector records = new Vector();
        try
        {
            Attributes attributes = this.context.getAttributes(name, new String[] { typeName });
            Attribute attribute = attributes.get(typeName);
            if (attribute == null)
            {
                return records;
            }
            NamingEnumeration values = attribute.getAll();
            while (values.hasMore())
            {
                records.addElement(new DnsRecord(name, typeName, type, String.valueOf(values.next())));
            }
        }
        catch (NameNotFoundException e)
        {
            return records;
        }
        catch (NamingException e)
        {
            throw new DnsException("lookup of " + name + " failed: " + e);
        }
        return records;
    }

    private static String typeName(int type)
    {
        switch (type)
        {
            case 1:
                return "A";
            case 15:
                return "MX";
            default:
                return String.valueOf(type);
        }
    }
}
