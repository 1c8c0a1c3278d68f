/*
 * Wraps a list of AssociateRoleModel entries; the field is package-private, but Lombok still
 * generates its public getter and setter.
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
public class CompositeRoleResponseModel {
    List<AssociateRoleModel> associateRoles;
}
