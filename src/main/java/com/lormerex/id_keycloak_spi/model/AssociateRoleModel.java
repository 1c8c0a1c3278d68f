/*
 * Holds a role's id and name with four Boolean permission flags; the flags are boxed, so an unset
 * flag is null rather than false.
 */
package com.lormerex.id_keycloak_spi.model;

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
public class AssociateRoleModel {
    private String id;
    private String name;
    private Boolean canView;
    private Boolean canCreate;
    private Boolean canEdit;
    private Boolean canDelete;


}
