/*
 * Contract for realm group and role operations: paging, counting, creating and updating groups
 * with their role grants, and reading realm roles. GroupRoleRepositoryImpl implements it against
 * the session's current realm.
 */
package com.lormerex.id_keycloak_spi.repository;

import com.lormerex.id_keycloak_spi.model.GroupDomainModel;
import com.lormerex.id_keycloak_spi.model.RolePermissionModel;

import java.util.List;

import org.keycloak.models.GroupModel;
import org.keycloak.models.RoleModel;

public interface GroupRoleRepository {
    /**
     * The implementation treats page as 1-based: page 1 with size 10 returns the first ten groups.
     */
    List<GroupDomainModel> getGroupsWithRoles(int page, int size);
    GroupModel createGroupWithRoles(RolePermissionModel rolePermission);
    GroupModel updateGroupAssignRoles(String groupId, RolePermissionModel rolePermission);
    GroupModel getGroupWithInfo(String groupId);
    List<RoleModel> getCompositeRealmRoles();
    List<RoleModel> getAllRealmRoles();
    int getGroupsCount();
}
