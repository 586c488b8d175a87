// Stand-in for the publisher SDK's role record: it holds what it is given.
package com.qingniao.sdk.open;

public class RoleInfo {

    private String serverId;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private int vipLevel;

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    @Override
    public String toString() {
        return "serverId=" + serverId + " roleId=" + roleId + " roleName=" + roleName + " roleLevel=" + roleLevel + " vipLevel=" + vipLevel;
    }
}
