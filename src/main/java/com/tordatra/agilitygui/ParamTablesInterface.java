/*
 * Supplies the link configuration options, user infos and a default alias tag.
 */
package com.tordatra.agilitygui;

import java.util.List;

public interface ParamTablesInterface {
    List<LinkConfigOption> getLinkConfigs();
    List<UserInfo> getUserInfos();
    String getDefaultAliasTag();
}
