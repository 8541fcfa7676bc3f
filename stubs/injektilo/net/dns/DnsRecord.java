// Stand-in helper for injektilo.net.dns (a small DNS client library, which no registry serves):
// one resource record of a DnsConnection.lookup answer. Its toString() gives the whitespace
// separated fields name, class, type name, type number and the record data, so the data starts
// at the 5th token (A: the address; MX: the preference, then the exchanger as the 6th token).
package injektilo.net.dns;

class DnsRecord
{
    private final String name;
    private final String typeName;
    private final int type;
    private final String data;

    DnsRecord(String name, String typeName, int type, String data)
    {
        this.name = name;
        this.typeName = typeName;
        this.type = type;
        this.data = data;
    }

    public String toString()
    {
        return name + " IN " + typeName + " " + type + " " + data;
    }
}
