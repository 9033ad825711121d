/*
 * An organization unit level, keeping its own id and the id of the organization that contains it.
 */
package cn.bralefen.app.oab;

public class OrgUnit extends DnItem {
    private final String ouId;
    private final String orgId;

    public OrgUnit(String name, String ouId, String orgId) {
        super(name);
        this.ouId = ouId;
        this.orgId = orgId;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getOuId() {
        return ouId;
    }
}
