/*
 * Contract for one page of filtered users with a total count; UserRepositoryImpl may throw
 * JsonProcessingException while parsing aggregated JSON columns.
 */
package com.lormerex.id_keycloak_spi.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lormerex.id_keycloak_spi.model.FilterDomainModel;
import com.lormerex.id_keycloak_spi.model.UserListDomainModel;

public interface UserRepository {
    UserListDomainModel fetchUsers(Integer page, Integer size, FilterDomainModel filterDomainModel) throws JsonProcessingException;
}
