/*
 * One page of users returned by the user listing endpoint; page and size default to zero, while
 * total is boxed and may be null.
 */
package com.lormerex.id_keycloak_spi.model;

import java.util.List;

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
public class UserListDomainModel {
    private int page;
    private int size;
    private Long total;
    private List<UserDomainModel> users;

}
