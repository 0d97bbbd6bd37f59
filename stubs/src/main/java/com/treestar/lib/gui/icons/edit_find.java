// Stand-in for the FensaZa host's com.treestar.lib.gui.icons.edit_find: the magnifier icon (image icons/edit_find.png).
package com.treestar.lib.gui.icons;

import com.treestar.lib.gui.IconUtil;

public class edit_find extends FJImageIcon {

	public edit_find() {
		super(IconUtil.iconToImage(IconUtil.png("edit_find")));
	}
}
