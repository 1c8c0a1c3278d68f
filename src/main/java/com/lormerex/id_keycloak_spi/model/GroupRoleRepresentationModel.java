/*
 * Describes a role whose compositeRoles nests the same type, so roles can form a tree of any
 * depth. The class defines no equals or hashCode, so a hash-based set treats only the same
 * instance as a duplicate.
 */
package com.lormerex.id_keycloak_spi.model;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@Getter
@Setter
@NoArgsConstructor
public class GroupRoleRepresentationModel {
    public String id;
    public String name;
    public Set<GroupRoleRepresentationModel> compositeRoles;
    private UserPermissionModel permissionModel;
}
