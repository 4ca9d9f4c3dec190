package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Loads .anu files, asking the host screen which image backs each image index, and keeps them
 * by path until release(). Each AnimSprite holds its own data, so releasing never breaks a
 * sprite in use.
 */
public final class ResourceLoader{

	/**
	 * Keyed by path, so a file loads only once until release().
	 */
	private static Hashtable cache = new Hashtable();

	//------------------------------------------------------------------------------

	/**
	 * Returns the data of the .anu at path, loading it on first use. The flag is accepted as the
	 * callers pass it; a file maps to the same images whichever screen loads it, so every load
	 * is shared through the cache.
	 */
	public static FontDialog load(String path, boolean flag, Screen host) throws IOException{

		FontDialog data = (FontDialog)cache.get(path);

		// If load() throws, nothing is put in the cache, so the next call for that path tries
		// again.
		if(data == null){

			data = new FontDialog(path, host);

			data.load();

			cache.put(path, data);
		}

		return data;
	}

	//------------------------------------------------------------------------------

	public static void release(){

		cache.clear();
	}
}
