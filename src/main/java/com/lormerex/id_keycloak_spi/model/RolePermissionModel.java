/*
 * Holds a role's id, name and description with a list of associated roles, each carrying its own
 * permission flags.
 */
package com.lormerex.id_keycloak_spi.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
public class RolePermissionModel {
    private String id;
    private String name;
    private String description;
    private List<AssociateRoleModel> associateRoles;
}
