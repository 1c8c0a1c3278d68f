/*
 * Serves a JSON user listing under a realm's custom resource path, open only to callers with a
 * valid bearer token and the view-users right. Each instance builds its own repository over the
 * Keycloak session and wraps it in the user service. getUsers authenticates the caller, checks
 * rights in the realm or realms to be read, packs the query parameters into a filter, and passes
 * it with the paging values to the service, returning its result with status 200.
 */
package com.lormerex.id_keycloak_spi.providers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lormerex.id_keycloak_spi.model.FilterDomainModel;
import com.lormerex.id_keycloak_spi.model.UserListDomainModel;
import com.lormerex.id_keycloak_spi.repository.impls.UserRepositoryImpl;
import com.lormerex.id_keycloak_spi.service.UserProviderService;
import com.lormerex.id_keycloak_spi.service.impls.UserProviderServiceImpl;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resources.admin.AdminAuth;
import org.keycloak.services.resources.admin.fgap.AdminPermissions;

@Slf4j
public class CustomUserResourceProvider implements RealmResourceProvider {

    private final UserProviderService userProviderService;
    private final KeycloakSession session;

    public CustomUserResourceProvider(KeycloakSession session) {
        this.session = session;
        log.info("Creating CustomUserResourceProvider");
        UserRepositoryImpl userRepository = new UserRepositoryImpl(session);
        this.userProviderService = new UserProviderServiceImpl(userRepository);
    }

    @Override
    public Object getResource() {
        // Keycloak serves requests with the object returned here, so the annotated methods of this
        // instance become the endpoints.
        return this;
    }

    /**
     * Nothing of its own to release; the session is passed in, not opened here.
     */
    @Override
    public void close() {

    }

    /**
     * page and size are Integer, so absent parameters reach the service as null rather than zero;
     * isActive stays a raw string.
     */
    @GET
    @Path("/users")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUsers(@QueryParam("realmName") String realmName, @QueryParam("page") Integer page, @QueryParam("size") Integer size, @QueryParam("search") String search, @QueryParam("isActive") String isActive
    ) throws JsonProcessingException {
        // A null result means the request carried no valid bearer token, answered with 401 and a
        // Bearer challenge.
        AuthenticationManager.AuthResult authResult = new AppAuthManager.BearerTokenAuthenticator(session).authenticate();
        if (authResult == null) {
            throw new NotAuthorizedException("Bearer");
        }
        // Built against the realm of the request path, then reused for each target realm's
        // evaluator below.
        AdminAuth adminAuth = new AdminAuth(session.getContext().getRealm(), authResult.getToken(), authResult.getUser(), authResult.getClient());
        // The caller needs view-users in each realm whose users are read: the one named, or every realm.
        (realmName == null ? session.realms().getRealmsStream() : Stream.ofNullable(session.realms().getRealmByName(realmName)))
                .forEach(realm -> AdminPermissions.evaluator(session, realm, adminAuth).users().requireView());

        FilterDomainModel filterDomainModel = FilterDomainModel.builder()
                .search(search)
                .isActive(isActive)
                .realmName(realmName)
                .build();

        UserListDomainModel domainModels = userProviderService.getUsers(page, size, filterDomainModel);
        return Response.ok(domainModels).build();
    }
}
