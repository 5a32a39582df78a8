package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * A record store on the phone: a subclass reads it in load() and fills a new one in initialize().
 */
public abstract class RecordStoreFile
{
    public String name;
    public RecordStore store;

    public RecordStoreFile(String storeName)
    {
        name = storeName;
    }

    /**
     * A new or empty store gets initialize() and is not loaded, even when asked to load. Any
     * failure is rethrown with the store name and "::open::".
     */
    public final void open(boolean loadExisting) throws Exception
    {
        try
        {
        	// true creates the store when it does not exist yet
            store = RecordStore.openRecordStore(name, true);
            if(store.getNumRecords() <= 0)
            {
                initialize();
                return;
            }
            if(loadExisting)
                load();
        }
        catch(Exception e)
        {
            throw new Exception((new StringBuffer()).append(name).append("::open::").append(e).toString());
        }
    }

    /**
     * Does nothing if open never got as far as opening a store. store is not cleared, so a second
     * close calls closeRecordStore again.
     */
    public final void close()
        throws Exception
    {
        if(store != null)
            try
            {
                store.closeRecordStore();
            }
            catch(Exception e)
            {
                throw new Exception((new StringBuffer()).append(name).append("::close::").append(e).toString());
            }
    }

    public abstract void load() throws Exception;
    

    public abstract void initialize() throws Exception;
}
