/*
 * Four view, create, edit and delete flags, each false unless set, whether built by the no-args
 * constructor or the builder.
 */
package com.lormerex.id_keycloak_spi.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserPermissionModel {
    private boolean canView;
    private boolean canCreate;
    private boolean canEdit;
    private boolean canDelete;
}
