/*
 * Holds filter input as three Strings, including the active flag, so any parsing of isActive
 * happens wherever it is read.
 */
package com.lormerex.id_keycloak_spi.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@AllArgsConstructor
@Setter
@NoArgsConstructor
public class FilterDomainModel {
    private String search;
    private String isActive;
    private String realmName;
}
