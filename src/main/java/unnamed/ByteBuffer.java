package unnamed;

public final class ByteBuffer
{
    public byte buffer[];

    public ByteBuffer()
    {
    }

    public ByteBuffer(byte arr[], int offset, int length)
    {
        // One byte more than is copied; the last byte stays zero
        buffer = new byte[length + 1];
        System.arraycopy(arr, offset, buffer, 0, length);
    }

    /**
     * Replaces only the first match and leaves buffer unchanged when there is none. The copied
     * tail includes the trailing zero byte.
     */
    public final void replaceBytes(byte replacement[], byte copySequence[])
    {
        int i = indexOfBytes(copySequence, 0);
        if(i != -1)
        {
            byte newarray[] = new byte[(buffer.length - copySequence.length) + replacement.length];
            System.arraycopy(buffer, 0, newarray, 0, i);
            System.arraycopy(replacement, 0, newarray, i, replacement.length);
            System.arraycopy(buffer, i + copySequence.length, newarray, i + replacement.length, newarray.length - (i + replacement.length));
            buffer = newarray;
        }
    }

    /**
     * Returns the start of the first match at or after the given index, or -1. An empty sequence
     * throws ArrayIndexOutOfBoundsException on a non-empty buffer.
     */
    private int indexOfBytes(byte copySequence[], int j)
    {
        int k = 0;
        int i;
        for(i = j; i < buffer.length; i++)
        {
            if(buffer[i] == copySequence[k])
            {
                k++;
                if(k >= copySequence.length)
                    break;
            } else
            {
                // restart the match one byte after where the failed one began
                i -= k;
                k = 0;
            }
        }

        // i stops on the last matched byte, so "abc" ending at i = 4 starts at 2.
        if(i >= buffer.length)
            return -1;
        else
            return (i - (copySequence.length - 1));
    }
}
