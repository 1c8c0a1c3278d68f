/*
 * Describes a group by id, name and description together with a list of associated roles and their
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
@Getter
@Setter
@NoArgsConstructor
public class GroupRoleDomainModel {
    private String id;
    private String name;
    private String description;
    private List<AssociateRoleModel> associateRoles;
}
