/*
 * Declares the group and role operations: creating a group with roles, paging through groups,
 * updating a group's assigned roles, reading one group's details, and listing composite realm
 * roles.
 */
package com.lormerex.id_keycloak_spi.service;

import com.lormerex.id_keycloak_spi.model.CompositeRoleResponseModel;
import com.lormerex.id_keycloak_spi.model.GroupListResponseModel;
import com.lormerex.id_keycloak_spi.model.RolePermissionModel;

public interface GroupRoleProviderService {
    RolePermissionModel createGroupWithRoles(RolePermissionModel request);
    GroupListResponseModel getGroupsWithRoles(int page, int size);
    RolePermissionModel updateGroupAssignRoles(String groupId, RolePermissionModel request);
    RolePermissionModel getGroupWithInfo(String groupId);
    CompositeRoleResponseModel getCompositeRealmRoles();
}
