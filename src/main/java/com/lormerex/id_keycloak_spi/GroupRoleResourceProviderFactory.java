/*
 * Registers a Keycloak realm resource provider under the id "keycloak-extensions", and Keycloak
 * calls create for each session to build a GroupRoleResourceProvider tied to that session.
 * groupRoleProvider builds a new GroupRoleProviderServiceImpl over a new GroupRoleRepositoryImpl
 * for the session passed in, so each call gets its own pair. The lifecycle hooks hold no state and
 * do nothing.
 */
package com.lormerex.id_keycloak_spi;

import com.lormerex.id_keycloak_spi.providers.GroupRoleResourceProvider;
import com.lormerex.id_keycloak_spi.repository.GroupRoleRepository;
import com.lormerex.id_keycloak_spi.repository.impls.GroupRoleRepositoryImpl;
import com.lormerex.id_keycloak_spi.service.GroupRoleProviderService;
import com.lormerex.id_keycloak_spi.service.impls.GroupRoleProviderServiceImpl;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

@Slf4j
public class GroupRoleResourceProviderFactory implements RealmResourceProviderFactory {

    /**
     * Keycloak uses this id as the path segment for the realm resource, so renaming it changes
     * every URL this provider serves.
     */
    public static final String ROLE_RESOURCE_URI = "keycloak-extensions";

    @Override
    public String getId() {
        return ROLE_RESOURCE_URI;
    }

    @Override
    public RealmResourceProvider create(KeycloakSession session) {
        return new GroupRoleResourceProvider(session);
    }

    @Override
    public void init(Config.Scope config) {

    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {

    }

    @Override
    public void close() {

    }


    public GroupRoleProviderService groupRoleProvider(KeycloakSession session) {
        return new GroupRoleProviderServiceImpl(groupRoleRepository(session));
    }

    public GroupRoleRepository groupRoleRepository(KeycloakSession session) {
        return new GroupRoleRepositoryImpl(session);
    }
}
