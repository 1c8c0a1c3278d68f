/*
 * Carries a group name and the ids of roles to attach; because roleIds is a Set, a repeated id is
 * kept once.
 */
package com.lormerex.id_keycloak_spi.model;

import java.util.Set;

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
public class CreateGroupDomainModel {
    public String name;
    public Set<String> roleIds;
}
