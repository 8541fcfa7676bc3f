/*
 * Holds an index, size, timestamp and a dirty flag that starts false.
 */
package postmaster.convert;

class FileRecord
{

    int index;
    long size;
    long timestamp;
    boolean dirty;

    FileRecord()
    {
        dirty = false;
    }
}
