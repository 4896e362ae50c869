/*
 * Holds the file mode, Context.MODE_PRIVATE, that dialog passes when it opens the stats
 * preferences.
 */
package kha.prog.minid;

import android.content.Context;

public class server
{
		public static int get = Context.MODE_PRIVATE;
}
