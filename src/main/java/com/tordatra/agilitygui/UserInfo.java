package com.tordatra.agilitygui;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

/**
 * All setters and add methods return this so calls can be chained.
 */
public class UserInfo {

    /** User's name */
    public String name;

    /**
     * User has admin-level access
     */
    public boolean admin = false;

    /**
     * User's passwords; entries starting with '#' are shown in dumps,
     * all others are masked.
     */
    public List<String> passwords = new ArrayList<String>();

    /** Tabs that are hidden from user */
    public List<TabIdent> hiddenTabs = new ArrayList<TabIdent>();

    /**
     * Link configs that are visible.
     * If null, then the default set of visible configs is used.
     */
    public List<LinkConfigOption> visibleConfigs = new ArrayList<LinkConfigOption>();

    /** User can change node type */
    public boolean nodeTypeChangeable = false;

    /** Alias tag to alias tab titles with; null means no aliases */
    public String aliasTag = null;

    /** User can renumber configs */
    public boolean renumberConfigs = false;

    /**
     * User can bypass certain cautionary messages.
     * Such messages normally prevent user from taking potentially dangerous
     * actions.
     */
    public boolean bypassesChecks = false;

    /** Tab title aliases; maps tab title to alias; any tab with a title in this map is aliased. */
    public HashMap<String, String> tabTitleAliases = new HashMap<String, String>();

    //////// New user 'flags' ////////

    /** Special modifier flags */
    public static enum Flag {

        /** User can see test mode buttons */
        TEST_MODE,

        /** User can see Crypto Mode options */
        CRYPTO_MODE_VISIBLE,

        AWR_UNRESTRICTED,
    };

    /** Flags */
    public EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);


    //////// Other utility functions ////////

    public UserInfo setName(String name) {
        this.name = name;
        return this;
    }

    public UserInfo setAdmin(boolean admin) {
        this.admin = admin;
        return this;
    }

    public UserInfo setNodeTypeChangeable(boolean f) {
        this.nodeTypeChangeable = f;
        return this;
    }

    public UserInfo setAliasTag(String aliasTag) {
        this.aliasTag = aliasTag;
        return this;
    }

    public UserInfo setRenumberConfigs(boolean f) {
        this.renumberConfigs = f;
        return this;
    }

    public UserInfo setBypassesChecks(boolean f) {
        this.bypassesChecks = f;
        return this;
    }

    public UserInfo addPassword(String password) {
        passwords.add(password);
        return this;
    }

    public UserInfo addHiddenTab(TabIdent tabIdent) {
        hiddenTabs.add(tabIdent);
        return this;
    }

    public UserInfo addVisibleConfig(LinkConfigOption lco) {
        visibleConfigs.add(lco);
        return this;
    }

    public UserInfo addVisibleConfigs(List<LinkConfigOption> lcos) {
        visibleConfigs.addAll(lcos);
        return this;
    }

    public UserInfo addFlag(Flag tag) {
        flags.add(tag);
        return this;
    }

    public UserInfo addTabTitleAlias(String title, String alias) {
        tabTitleAliases.put(title, alias);
        return this;
    }

    /** Makes all configs visible */
    public UserInfo makeAllConfigsVisible() {
        // A null list selects the default set. The add methods dereference the list, so they throw
        // NullPointerException if called after this.
        visibleConfigs = null;
        return this;
    }

    public String dumpToString() {
        StringWriter sw = new StringWriter();
        PrintWriter p = new PrintWriter(sw);
        p.format("%s\n", name);
        p.format("    admin = %b\n", admin);
        p.format("    aliasTag = %s\n", aliasTag);
        p.format("    nodeTypeChangeable = %b\n", nodeTypeChangeable);
        p.format("    renumberConfigs = %b\n", renumberConfigs);
        p.format("    bypassesChecks = %b\n", bypassesChecks);
        // Printed in EnumSet order, e.g. "[TEST_MODE, CRYPTO_MODE_VISIBLE]".
        p.format("    flags = %s\n", flags.toString());
        p.format("    hiddenTabs = %s\n", hiddenTabs);
        p.format("    passwords:\n");
        // A null entry throws NullPointerException at startsWith.
        for (String pw: passwords) {
            // Only entries beginning with '#' are printed as-is. Every other entry is printed as
            // "(secret)".
            if (pw.startsWith("#")) {
                p.format("        %s\n", pw);
            } else {
                p.format("        %s\n", "(secret)");
            }
        }
        // No newline here, so "(default set)" ends up on the same line as the heading.
        p.format("    visibleConfigs:");
        if (visibleConfigs == null) {
            p.format(" (default set)\n");
        } else {
            p.format("\n");
            for (LinkConfigOption lco: visibleConfigs)
                p.format("        %s\n", lco.name);
        }

        return sw.toString();
    }
}
