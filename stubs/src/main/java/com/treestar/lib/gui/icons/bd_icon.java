// Stand-in for the FensaZa host's com.treestar.lib.gui.icons.bd_icon: the BD logo icon (image icons/bd_icon.png).
package com.treestar.lib.gui.icons;

import com.treestar.lib.gui.IconUtil;

public class bd_icon extends FJImageIcon {

	public bd_icon() {
		super(IconUtil.iconToImage(IconUtil.png("bd_icon")));
	}
}
