/*
 * Serves paged, filtered user lists by handing page, size and filter straight to
 * UserRepository.fetchUsers and returning its result unchanged. The repository is injected through
 * the Lombok-generated constructor.
 */
package com.lormerex.id_keycloak_spi.service.impls;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lormerex.id_keycloak_spi.model.FilterDomainModel;
import com.lormerex.id_keycloak_spi.model.UserListDomainModel;
import com.lormerex.id_keycloak_spi.repository.UserRepository;
import com.lormerex.id_keycloak_spi.service.UserProviderService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@RequiredArgsConstructor
@Slf4j
public class UserProviderServiceImpl implements UserProviderService {

    private final UserRepository userRepository;

    @Override
    public UserListDomainModel getUsers(Integer page, Integer size, FilterDomainModel filterDomainModel) throws JsonProcessingException {
        // No validation or defaults are applied here, so a null page or size reaches the
        // repository as is.
        return userRepository.fetchUsers(page, size, filterDomainModel);
    }
}
