package com.tordatra.agilitygui;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter tables of the generic GUI: its users, no link configs and no alias tag. Each
 * password is stored as the pwh hash salted with the user's name.
 */
public class ParamTables implements ParamTablesInterface {

	@Override
	public List<LinkConfigOption> getLinkConfigs() {
		return new ArrayList<LinkConfigOption>();
	}

	@Override
	public List<UserInfo> getUserInfos() {
		List<UserInfo> users = new ArrayList<UserInfo>();
		users.add(new UserInfo().setName("Operator")
				.addPassword("#760cc54618df97904411149d7b7ab033345b800cdf40952052473c4618a0a4c3")
				.addHiddenTab(TabIdent.MAINTENANCE)
				.addHiddenTab(TabIdent.BURNIN));
		users.add(new UserInfo().setName("Admin").setAdmin(true)
				.addPassword("#6e080a17b9efe440a1204db9295d39c87da7bf57fa8af26fea821d94d5347430"));
		return users;
	}

	@Override
	public String getDefaultAliasTag() {
		return null;
	}
}
