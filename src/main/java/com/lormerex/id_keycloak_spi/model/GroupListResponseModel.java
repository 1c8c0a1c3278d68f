/*
 * Holds one page of groups with its paging numbers; the int fields default to zero and the groups
 * list to null when unset.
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
public class GroupListResponseModel {
    private int page;
    private int size;
    private int total;
    private List<GroupDomainModel> groups;
}
