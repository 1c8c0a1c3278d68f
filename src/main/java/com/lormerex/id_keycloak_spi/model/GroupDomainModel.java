/*
 * Plain holder for a group's id, name and description, with Lombok-generated builder, constructors
 * and accessors.
 */
package com.lormerex.id_keycloak_spi.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class GroupDomainModel {
    private String id;
    private String name;
    private String description;
}
