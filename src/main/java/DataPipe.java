/**
 * Abstract byte pipe whose subclasses supply readBytes and writeBytes. String values go through
 * NullTermBytes: reading builds one from this pipe and writing has the text write itself here. The
 * byte, short and int accessors return 0 and ignore writes unless overridden.
 */
public abstract class DataPipe
{

    public abstract int readBytes(byte buffer[], int length);

    public abstract int writeBytes(byte buffer[], int length);

    public NullTermBytes getStringValue()
    {
        return new NullTermBytes(this);
    }

    public void setStringValue(NullTermBytes text)
    {
        // Writes the text to this pipe, its length first.
        text.writeTo(this, true);
    }

    public byte getByteValue()
    {
        return 0;
    }

    public void setByteValue(byte value)
    {
    }

    public short getShortValue()
    {
        return 0;
    }

    public void setShortValue(short value)
    {
    }

    public int getIntValue()
    {
        return 0;
    }

    public void setIntValue(int value)
    {
    }
}
