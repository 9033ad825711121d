/*
 * An organization level that adds its own id to the shown name.
 */
package cn.bralefen.app.oab;

public class Org extends DnItem {
    private final String orgId;

    public Org(String name, String orgId) {
        super(name);
        this.orgId = orgId;
    }

    public String getOrgId() {
        return orgId;
    }
}
