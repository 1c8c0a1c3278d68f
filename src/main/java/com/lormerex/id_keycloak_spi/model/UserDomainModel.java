/*
 * Carries one user's data for JSON responses: identity fields, group names, and attributes keyed
 * by name, each holding a list of values.
 */
package com.lormerex.id_keycloak_spi.model;

import java.util.List;
import java.util.Map;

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
public class UserDomainModel {
    private String userId;
    private String username;
    private String firstName;
    private String email;
    private List<String> groupNames;
    private Map<String, List<String>> attributes;
}
