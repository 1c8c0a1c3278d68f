/*
 * Turns Keycloak groups and roles, fetched or changed through GroupRoleRepository, into response
 * models listing each group's roles with view, create, edit and delete flags. Permissions are
 * separate realm roles named can_<action>_ plus the snake-cased role name. createGroupWithRoles
 * and updateGroupAssignRoles read them from the group's own role mappings via
 * buildRolePermissionModel. getGroupWithInfo instead lists every composite realm role and resolves
 * permission names against all realm roles. getCompositeRealmRoles sets flags from each
 * composite's children, and the repository injected through the Lombok-generated constructor is
 * the only shared state.
 */
package com.lormerex.id_keycloak_spi.service.impls;

import com.lormerex.id_keycloak_spi.model.AssociateRoleModel;
import com.lormerex.id_keycloak_spi.model.CompositeRoleResponseModel;
import com.lormerex.id_keycloak_spi.model.GroupDomainModel;
import com.lormerex.id_keycloak_spi.model.GroupListResponseModel;
import com.lormerex.id_keycloak_spi.model.RolePermissionModel;
import com.lormerex.id_keycloak_spi.repository.GroupRoleRepository;
import com.lormerex.id_keycloak_spi.service.GroupRoleProviderService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.keycloak.models.GroupModel;
import org.keycloak.models.RoleModel;

@RequiredArgsConstructor
@Slf4j
public class GroupRoleProviderServiceImpl implements GroupRoleProviderService {
    /**
     * Every instance method reads or changes groups and roles only through this repository.
     */
    private final GroupRoleRepository groupRoleRepository;

    @Override
    public RolePermissionModel createGroupWithRoles(RolePermissionModel rolePermission) {
        //Create a Group
        GroupModel groupModel = groupRoleRepository.createGroupWithRoles(rolePermission);
        //Convert groupModel into RolePermissionModel
        return buildRolePermissionModel(groupModel);
    }

    private RolePermissionModel buildRolePermissionModel(GroupModel groupModel) {
        //Convert groupModel into RolePermissionModel with its associated roles; "can*" permission roles are folded into flags
        RolePermissionModel response = new RolePermissionModel();
        response.setId(groupModel.getId());
        response.setName(groupModel.getName());
        response.setDescription(groupModel.getFirstAttribute("description"));
        List<AssociateRoleModel> associateRoles = new ArrayList<>();
        // Collected into a set because a stream can be consumed only once, and each base role
        // below scans the full mapping list four more times.
        Set<RoleModel> groupRoles = groupModel.getRoleMappingsStream().collect(Collectors.toSet());

        for (RoleModel groupRole : groupRoles) {
            // The prefix test is case-sensitive, so a role named canteen is skipped like a
            // permission while Cancel is kept.
            if (!groupRole.getName().startsWith("can")) {
                AssociateRoleModel associateRole = new AssociateRoleModel();
                associateRole.setName(groupRole.getName());
                associateRole.setId(groupRole.getId());
                // Permission names are can_<action>_ plus the role name through toSnakeCase. For
                // example, role Sales Report counts as viewable when can_view_sales_report is
                // mapped.
                associateRole.setCanView(groupRoles.stream().anyMatch(r -> r.getName().equals("can_view_" + toSnakeCase(groupRole.getName()))));
                associateRole.setCanCreate(groupRoles.stream().anyMatch(r -> r.getName().equals("can_create_" + toSnakeCase(groupRole.getName()))));
                associateRole.setCanEdit(groupRoles.stream().anyMatch(r -> r.getName().equals("can_edit_" + toSnakeCase(groupRole.getName()))));
                associateRole.setCanDelete(groupRoles.stream().anyMatch(r -> r.getName().equals("can_delete_" + toSnakeCase(groupRole.getName()))));
                associateRoles.add(associateRole);
            }
        }
        response.setAssociateRoles(associateRoles);
        return response;
    }

    @Override
    public GroupListResponseModel getGroupsWithRoles(int page, int size) {
        // page and size are passed through unchanged and echoed back in the response.
        List<GroupDomainModel> groupDomainModels = groupRoleRepository.getGroupsWithRoles(page, size);
        // total comes from a separate repository call, not from the list size, so it can exceed
        // the number of groups on this page.
        int total = groupRoleRepository.getGroupsCount();
        return GroupListResponseModel.builder().groups(groupDomainModels).page(page).size(size).total(total).build();
    }

    @Override
    public RolePermissionModel updateGroupAssignRoles(String groupId, RolePermissionModel rolePermission) {
        // The group returned by the repository is mapped the same way as a newly created one.
        GroupModel groupModel = groupRoleRepository.updateGroupAssignRoles(groupId, rolePermission);
        //Convert groupModel into RolePermissionModel
        return buildRolePermissionModel(groupModel);
    }

    @Override
    public RolePermissionModel getGroupWithInfo(String groupId) {
        // Three reads: the group, the composite realm roles that become the rows of the result,
        // and all realm roles, which are used to resolve permission names to RoleModel objects.
        GroupModel groupModel = groupRoleRepository.getGroupWithInfo(groupId);
        List<RoleModel> compositeRealmRoles = groupRoleRepository.getCompositeRealmRoles();
        List<RoleModel> allRealmRoles = groupRoleRepository.getAllRealmRoles();

        //Convert groupModel into RolePermissionModel, listing every composite realm role with the group's permissions on it
        RolePermissionModel response = new RolePermissionModel();
        response.setId(groupModel.getId());
        response.setName(groupModel.getName());
        response.setDescription(groupModel.getFirstAttribute("description"));
        List<AssociateRoleModel> associateRoles = new ArrayList<>();

        // Unlike buildRolePermissionModel, the rows come from the realm's composite roles rather
        // than the group's mappings, so each composite role yields exactly one entry.
        for (RoleModel role : compositeRealmRoles) {
            AssociateRoleModel associateRole = new AssociateRoleModel();
            if (groupModel.hasRole(role)) {
                associateRole.setName(role.getName());
                associateRole.setId(role.getId());
                // For role Sales Report these names are can_view_sales_report,
                // can_create_sales_report, can_edit_sales_report and can_delete_sales_report.
                String canViewRoleName = "can_view_" + toSnakeCase(role.getName());
                String canCreateRoleName = "can_create_" + toSnakeCase(role.getName());
                String canEditRoleName = "can_edit_" + toSnakeCase(role.getName());
                String canDeleteRoleName = "can_delete_" + toSnakeCase(role.getName());

                // Each lookup is a linear search over all realm roles; a name with no matching
                // role yields null.
                RoleModel canViewRole = allRealmRoles.stream()
                        .filter(r -> r.getName().equals(canViewRoleName))
                        .findFirst()
                        .orElse(null);
                RoleModel canCreateRole = allRealmRoles.stream()
                        .filter(r -> r.getName().equals(canCreateRoleName))
                        .findFirst()
                        .orElse(null);
                RoleModel canEditRole = allRealmRoles.stream()
                        .filter(r -> r.getName().equals(canEditRoleName))
                        .findFirst()
                        .orElse(null);
                RoleModel canDeleteRole = allRealmRoles.stream()
                        .filter(r -> r.getName().equals(canDeleteRoleName))
                        .findFirst()
                        .orElse(null);

                // hasRole is called only on a resolved role, so a permission role missing from the
                // realm gives false instead of a call with null.
                associateRole.setCanView(canViewRole != null && groupModel.hasRole(canViewRole));
                associateRole.setCanCreate(canCreateRole != null && groupModel.hasRole(canCreateRole));
                associateRole.setCanEdit(canEditRole != null && groupModel.hasRole(canEditRole));
                associateRole.setCanDelete(canDeleteRole != null && groupModel.hasRole(canDeleteRole));

                associateRoles.add(associateRole);
            } else {
                associateRole.setName(role.getName());
                associateRole.setId(role.getId());
                associateRole.setCanView(false);
                associateRole.setCanCreate(false);
                associateRole.setCanEdit(false);
                associateRole.setCanDelete(false);
                associateRoles.add(associateRole);
            }
        }
        response.setAssociateRoles(associateRoles);

        return response;
    }

    @Override
    public CompositeRoleResponseModel getCompositeRealmRoles() {
        List<RoleModel> roleModels = groupRoleRepository.getCompositeRealmRoles();
        List<AssociateRoleModel> associateRoles = new ArrayList<>();
        for (RoleModel roleModel : roleModels) {
            AssociateRoleModel associateRole = new AssociateRoleModel();
            associateRole.setName(roleModel.getName());
            associateRole.setId(roleModel.getId());
            // Flags are set by prefix among the composite's own children, not by its snake-cased
            // name: a composite containing can_view_reports gets canView true whatever the
            // composite is called. getCompositesStream is called again for each flag because each
            // stream is consumed once.
            associateRole.setCanView(roleModel.getCompositesStream().anyMatch(f -> f.getName().startsWith("can_view")));
            associateRole.setCanCreate(roleModel.getCompositesStream().anyMatch(f -> f.getName().startsWith("can_create")));
            associateRole.setCanEdit(roleModel.getCompositesStream().anyMatch(f -> f.getName().startsWith("can_edit")));
            associateRole.setCanDelete(roleModel.getCompositesStream().anyMatch(f -> f.getName().startsWith("can_delete")));

            associateRoles.add(associateRole);
        }
        return CompositeRoleResponseModel.builder().associateRoles(associateRoles).build();
    }

    /**
     * Trims the ends, replaces each single space with an underscore and lower-cases, so " Sales
     * Report " becomes sales_report and "A  B" with two spaces becomes a__b. Null and empty input
     * come back unchanged, and hyphens and other separators are kept.
     */
    public static String toSnakeCase(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        return input.trim().replace(" ", "_").toLowerCase();
    }
}
