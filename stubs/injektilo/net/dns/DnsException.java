// Stand-in for injektilo.net.dns.DnsException (a small DNS client library, which no registry
// serves): a name server could not be reached or did not answer a query.
package injektilo.net.dns;

public class DnsException extends Exception
{
    public DnsException(String message)
    {
        super(message);
    }
}
