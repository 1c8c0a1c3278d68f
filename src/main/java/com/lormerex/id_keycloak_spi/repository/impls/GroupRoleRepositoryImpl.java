/*
 * Reads and changes the groups and roles of the realm in the Keycloak session's context, through
 * the session's group and role providers. Permissions follow a naming scheme: a base realm role
 * may have companion roles named can_view_, can_create_, can_edit_ and can_delete_ followed by the
 * snake-cased base name. Create and update grant the base role, then grant or remove each
 * companion according to the request's flags. Lookups by id throw IllegalArgumentException when
 * the group does not exist.
 */
package com.lormerex.id_keycloak_spi.repository.impls;

import com.lormerex.id_keycloak_spi.model.AssociateRoleModel;
import com.lormerex.id_keycloak_spi.model.GroupDomainModel;
import com.lormerex.id_keycloak_spi.model.RolePermissionModel;
import com.lormerex.id_keycloak_spi.repository.GroupRoleRepository;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.keycloak.models.GroupModel;
import org.keycloak.models.GroupProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;

@Slf4j
@AllArgsConstructor
public class GroupRoleRepositoryImpl implements GroupRoleRepository {

    private final KeycloakSession session;

    /**
     * Turns a display name into a companion-role suffix: it trims, replaces each space with an
     * underscore, then lowercases, so " Order Items " becomes "order_items". Null or empty input
     * is returned unchanged.
     */
    public static String toSnakeCase(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        return input
                .trim()
                .replace(" ", "_")
                .toLowerCase();
    }

    /**
     * Prefix can_edit_ and base name Order Items give can_edit_order_items. That role is granted
     * when the flag is true and its mapping removed when false; if the realm has no such role,
     * nothing happens.
     */
    private void addCompositeRoleIfExists(RealmModel realm, GroupModel groupModel, String permissionPrefix, boolean hasPermission, String compositeRoleName) {
        String roleName = permissionPrefix + toSnakeCase(compositeRoleName);
        RoleModel role = realm.getRole(roleName);

        if (role != null) {
            if (hasPermission) {
                groupModel.grantRole(role);
            } else {
                groupModel.deleteRoleMapping(role);
            }
        }
    }

    /**
     * Page 2 with size 10 skips 10 groups and returns up to the next 10. Page 0 makes the skip
     * negative, which Stream.skip rejects with IllegalArgumentException.
     */
    @Override
    public List<GroupDomainModel> getGroupsWithRoles(int page, int size) {
        return session.groups()
                .getGroupsStream(session.getContext().getRealm())
                .skip((long) (page - 1) * size)
                .limit(size)
                .map(this::mapToGroupDomainModel)
                .collect(Collectors.toList());
    }

    private GroupDomainModel mapToGroupDomainModel(GroupModel groupModel) {

        return GroupDomainModel.builder()
                .id(groupModel.getId())
                .name(groupModel.getName())
                .description(groupModel.getFirstAttribute("description"))
                .build();
    }

    /**
     * Counts every group in the realm, the set getGroupsWithRoles pages through, and narrows the
     * long count to int.
     */
    @Override
    public int getGroupsCount() {
        RealmModel realm = session.getContext().getRealm();
        return (int) session.groups().getGroupsStream(realm).count();
    }

    @Override
    public GroupModel createGroupWithRoles(RolePermissionModel rolePermission) {
        RealmModel realm = session.getContext().getRealm();
        GroupProvider groupProvider = session.groups();

        GroupModel newGroup = groupProvider.createGroup(realm, rolePermission.getName());
        newGroup.setSingleAttribute("description", rolePermission.getDescription());

        // Each listed role is handled on its own. It is skipped when its base role is missing from
        // the realm or all four flags are false, so the new group gets nothing for it.
        for (AssociateRoleModel model: rolePermission.getAssociateRoles()) {
            RoleModel role = realm.getRole(model.getName());
            boolean flag = model.getCanView() || model.getCanEdit() || model.getCanDelete() || model.getCanCreate();

            if (role != null && flag) {
                newGroup.grantRole(role);
                addCompositeRoleIfExists(realm, newGroup, "can_view_", model.getCanView(), model.getName());
                addCompositeRoleIfExists(realm, newGroup, "can_create_", model.getCanCreate(), model.getName());
                addCompositeRoleIfExists(realm, newGroup, "can_edit_", model.getCanEdit(), model.getName());
                addCompositeRoleIfExists(realm, newGroup, "can_delete_", model.getCanDelete(), model.getName());
            }
        }

        return newGroup;
    }

    /**
     * Only roles named in the request change; roles the group already holds but the request does
     * not list stay as they are.
     */
    @Override
    public GroupModel updateGroupAssignRoles(String groupId, RolePermissionModel rolePermission) {
        RealmModel realm = session.getContext().getRealm();
        GroupProvider groupProvider = session.groups();
        GroupModel group = groupProvider.getGroupById(realm, groupId);

        if (group == null) {
            throw new IllegalArgumentException("Group not found for ID: " + groupId);
        }

        // A null name keeps the current name, but the description is written on every call with
        // whatever value the request holds.
        if (rolePermission.getName() != null) {
            group.setName(rolePermission.getName());
        }

        group.setSingleAttribute("description", rolePermission.getDescription());

        for (AssociateRoleModel model: rolePermission.getAssociateRoles()) {
            RoleModel role = realm.getRole(model.getName());

            // All flags false means revoke: the base role and its four companions are removed, but
            // only when the group currently holds the base role.
            boolean flag = model.getCanView() || model.getCanEdit() || model.getCanDelete() || model.getCanCreate();
            if (!flag) {
                String canView = "can_view_" + toSnakeCase(model.getName());
                RoleModel viewRole = realm.getRole(canView);
                String canEdit = "can_edit_" + toSnakeCase(model.getName());
                RoleModel editRole = realm.getRole(canEdit);
                String canDelete = "can_delete_" + toSnakeCase(model.getName());
                RoleModel deleteRole = realm.getRole(canDelete);
                String canCreate = "can_create_" + toSnakeCase(model.getName());
                RoleModel createRole = realm.getRole(canCreate);

                if (group.hasRole(role)) {
                    group.deleteRoleMapping(role);
                    group.deleteRoleMapping(editRole);
                    group.deleteRoleMapping(deleteRole);
                    group.deleteRoleMapping(createRole);
                    group.deleteRoleMapping(viewRole);
                }
            }

            // With any flag set, each companion follows its flag, so view true and edit false
            // grants can_view_x and drops an earlier can_edit_x.
            if (role != null && flag) {
                group.grantRole(role);
                addCompositeRoleIfExists(realm, group, "can_view_", model.getCanView(), model.getName());
                addCompositeRoleIfExists(realm, group, "can_create_", model.getCanCreate(), model.getName());
                addCompositeRoleIfExists(realm, group, "can_edit_", model.getCanEdit(), model.getName());
                addCompositeRoleIfExists(realm, group, "can_delete_", model.getCanDelete(), model.getName());
            }
        }

        return group;
    }

    @Override
    public GroupModel getGroupWithInfo(String groupId) {
        RealmModel realm = session.getContext().getRealm();
        GroupProvider groupProvider = session.groups();
        GroupModel group = groupProvider.getGroupById(realm, groupId);

        if (group == null) {
            throw new IllegalArgumentException("Group not found for ID: " + groupId);
        }

        return group;
    }

    /**
     * Keeps only base roles by dropping names that start with can, default, offline or uma. This
     * excludes the can_ companions and built-ins such as offline_access and uma_authorization.
     */
    @Override
    public List<RoleModel> getCompositeRealmRoles() {
        RealmModel realm = session.getContext().getRealm();
        return session.roles().getRealmRolesStream(realm)
                .filter(role -> role.getName() != null && !role.getName().startsWith("can") && !role.getName().startsWith("default")
                        && !role.getName().startsWith("offline") && !role.getName().startsWith("uma"))
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Unlike getCompositeRealmRoles, no filter is applied, so companion and built-in roles are
     * included.
     */
    @Override
    public List<RoleModel> getAllRealmRoles() {
        RealmModel realm = session.getContext().getRealm();
        return session.roles().getRealmRolesStream(realm).toList();
    }
}
