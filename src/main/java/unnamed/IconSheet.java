package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The skill icons, 14x14 pixels each in one row (skill 0 first), and the gold price of the
 * skills added to a sheet.
 */
public final class IconSheet {

	public static Image image = null;

	/** Gold price of each skill, by skill id. */
	private static final int[] PRICES = { 500, 1000 };

	static {
		try{
			// When the sheet fails to load, image stays null and the prices still work.
			image = ImageLoader.load("/menu/skill_icon.png");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private final Vector skills = new Vector();

	public void add(int skill) {

		skills.addElement(new Integer(skill));
	}

	/** The price of the i-th added skill. */
	public int get(int i) {

		// Only skill ids 0 and 1 have a price; any other id throws ArrayIndexOutOfBoundsException
		// here.
		return PRICES[((Integer) skills.elementAt(i)).intValue()];
	}
}
