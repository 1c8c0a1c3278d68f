/*
 * Serves group and role administration endpoints for the realm of the request: creating a group
 * with roles, paging through groups, replacing a group's roles, reading one group, and listing
 * composite realm roles. Each handler first calls auth() for a fresh permission evaluator from the
 * bearer token and demands one group or role right, which fails the request before the service
 * runs. Only then does it delegate to the service and return the result with status 200. The
 * service and its repository are built per instance in the constructor over the same Keycloak
 * session that auth() reads.
 */
package com.lormerex.id_keycloak_spi.providers;

import com.lormerex.id_keycloak_spi.model.CompositeRoleResponseModel;
import com.lormerex.id_keycloak_spi.model.GroupListResponseModel;
import com.lormerex.id_keycloak_spi.model.RolePermissionModel;
import com.lormerex.id_keycloak_spi.repository.impls.GroupRoleRepositoryImpl;
import com.lormerex.id_keycloak_spi.service.GroupRoleProviderService;
import com.lormerex.id_keycloak_spi.service.impls.GroupRoleProviderServiceImpl;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resources.admin.AdminAuth;
import org.keycloak.services.resources.admin.fgap.AdminPermissionEvaluator;
import org.keycloak.services.resources.admin.fgap.AdminPermissions;

@Slf4j
public class GroupRoleResourceProvider implements RealmResourceProvider {

    private final GroupRoleProviderService groupRoleProviderService;
    private final KeycloakSession session;

    public GroupRoleResourceProvider(KeycloakSession session) {
        this.session = session;
        GroupRoleRepositoryImpl groupRoleRepository = new GroupRoleRepositoryImpl(session);
        this.groupRoleProviderService = new GroupRoleProviderServiceImpl(groupRoleRepository);
    }


    /**
     * Nothing of its own to release; the session comes from the caller.
     */
    @Override
    public void close() {
    }

    /**
     * The caller's admin rights in this realm, from the request's bearer token; no valid token gives 401.
     */
    private AdminPermissionEvaluator auth() {
        AuthenticationManager.AuthResult authResult = new AppAuthManager.BearerTokenAuthenticator(session).authenticate();
        if (authResult == null) {
            throw new NotAuthorizedException("Bearer");
        }
        // Scoping to the request's realm means every check made through this evaluator applies
        // there only, not to other realms.
        RealmModel realm = session.getContext().getRealm();
        return AdminPermissions.evaluator(session, realm, new AdminAuth(realm, authResult.getToken(), authResult.getUser(), authResult.getClient()));
    }

    @POST
    @Path("/create-group/assign-permission")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createGroupWithRoles(RolePermissionModel rolePermission) {
        // Creating needs the manage-groups right; the check runs before the service, so a denied
        // caller changes nothing.
        auth().groups().requireManage();
        RolePermissionModel permissionModel = groupRoleProviderService.createGroupWithRoles(rolePermission);
        return Response.ok(permissionModel).build();

    }

    /**
     * page and size are primitive ints, so an absent parameter arrives as 0; listing groups needs
     * only the list right.
     */
    @GET
    @Path("/groups")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGroupsWithRoles(@QueryParam("page") int page, @QueryParam("size") int size) {
        auth().groups().requireList();
        GroupListResponseModel responseModel = groupRoleProviderService.getGroupsWithRoles(page, size);
        return Response.ok(responseModel).build();
    }

    @PUT
    @Path("/update-group/{groupId}/assign-permission")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateGroupWithRoles(@PathParam("groupId") String groupId, RolePermissionModel rolePermission) {
        // Replacing roles needs the manage right; the group id from the path and the body go to
        // the service together.
        auth().groups().requireManage();
        RolePermissionModel permissionModel = groupRoleProviderService.updateGroupAssignRoles(groupId, rolePermission);
        return Response.ok(permissionModel).build();
    }

    @GET
    @Path("/group/{groupId}/with-permission")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGroupWithInfo(@PathParam("groupId") String groupId) {
        // Reading one group needs only the view right.
        auth().groups().requireView();
        RolePermissionModel permissionModel = groupRoleProviderService.getGroupWithInfo(groupId);
        return Response.ok(permissionModel).build();
    }

    @GET
    @Path("/composite/realm/roles")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCompositeRealmRoles() {
        // Role listing rights are checked against the request's realm as the role container.
        auth().roles().requireList(session.getContext().getRealm());
        CompositeRoleResponseModel responseModel = groupRoleProviderService.getCompositeRealmRoles();
        return Response.ok(responseModel).build();

    }

    @Override
    public Object getResource() {
        // Returning this makes the annotated methods above serve the requests.
        return this;
    }
}
