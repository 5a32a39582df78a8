package unnamed;

public final class ByteBuffer
{
    public byte buffer[];

    public ByteBuffer()
    {
    }

    public ByteBuffer(byte source[], int offset, int length)
    {
        // One byte more than is copied; the last byte stays zero
        buffer = new byte[length + 1];
        System.arraycopy(source, offset, buffer, 0, length);
    }

    /**
     * Replaces only the first match and leaves buffer unchanged when there is none. The copied
     * tail includes the trailing zero byte.
     */
    public final void replaceBytes(byte replacement[], byte pattern[])
    {
        int i = indexOfBytes(pattern, 0);
        if(i != -1)
        {
            byte replaced[] = new byte[(buffer.length - pattern.length) + replacement.length];
            System.arraycopy(buffer, 0, replaced, 0, i);
            System.arraycopy(replacement, 0, replaced, i, replacement.length);
            System.arraycopy(buffer, i + pattern.length, replaced, i + replacement.length, replaced.length - (i + replacement.length));
            buffer = replaced;
        }
    }

    /**
     * Returns the start of the first match at or after the given index, or -1. An empty sequence
     * throws ArrayIndexOutOfBoundsException on a non-empty buffer.
     */
    private int indexOfBytes(byte pattern[], int start)
    {
        int matched = 0;
        int i;
        for(i = start; i < buffer.length; i++)
        {
            if(buffer[i] == pattern[matched])
            {
                matched++;
                if(matched >= pattern.length)
                    break;
            } else
            {
                // restart the match one byte after where the failed one began
                i -= matched;
                matched = 0;
            }
        }

        // i stops on the last matched byte, so "abc" ending at i = 4 starts at 2.
        if(i >= buffer.length)
            return -1;
        else
            return (i - (pattern.length - 1));
    }
}
