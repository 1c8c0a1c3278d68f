/*
 * Declares a single operation that returns a page of users matching a filter, and may throw
 * JsonProcessingException.
 */
package com.lormerex.id_keycloak_spi.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lormerex.id_keycloak_spi.model.FilterDomainModel;
import com.lormerex.id_keycloak_spi.model.UserListDomainModel;

public interface UserProviderService {
    UserListDomainModel getUsers(Integer page, Integer size, FilterDomainModel filterDomainModel) throws JsonProcessingException;
}
