/*
 * Stand-in for np.NPFog, the resource-id obfuscator ActivityPro reads its ids through. A plain stand-in:
 * d returns the number it is given and decodes nothing. ActivityPro's ids therefore stay hidden, match no
 * resource, and that screen cannot open.
 */
package np;

public final class NPFog {

	private NPFog() {
	}

	public static int d(int id) {
		return id;
	}
}
