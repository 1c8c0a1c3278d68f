package com.lormerex.id_keycloak_spi;

import static com.lormerex.id_keycloak_spi.KeycloakServer.admin;
import static com.lormerex.id_keycloak_spi.KeycloakServer.call;
import static com.lormerex.id_keycloak_spi.KeycloakServer.manager;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(KeycloakServer.class)
class GroupRoleResourceIT {

    private String realm;

    /** Base roles Sales Report and Billing, each with its four can_* roles; the composites go on Sales Report. */
    private void realmWithRoles(String salesReportComposites, String groups) throws Exception {
        StringBuilder roles = new StringBuilder("{\"name\":\"Sales Report\"" + salesReportComposites + "},{\"name\":\"Billing\"}");
        for (String action : new String[]{"view", "create", "edit", "delete"}) {
            roles.append(",{\"name\":\"can_").append(action).append("_sales_report\"},{\"name\":\"can_").append(action).append("_billing\"}");
        }
        realm = KeycloakServer.createRealm("{\"roles\":{\"realm\":[" + roles + "]},\"groups\":[" + groups + "]}");
    }

    private String path(String endpoint) {
        return "/realms/" + realm + "/keycloak-extensions/" + endpoint;
    }

    private static String permission(String role, boolean view, boolean create, boolean edit, boolean delete) {
        return String.format("{\"name\":\"%s\",\"canView\":%s,\"canCreate\":%s,\"canEdit\":%s,\"canDelete\":%s}", role, view, create, edit, delete);
    }

    private JsonNode createGroup(String... permissions) throws Exception {
        KeycloakServer.Reply reply = manager(realm, "POST", path("create-group/assign-permission"),
                "{\"name\":\"Team\",\"description\":\"Sales team\",\"associateRoles\":[" + String.join(",", permissions) + "]}");
        assertEquals(200, reply.status());
        return reply.json();
    }

    /** Each listed role's flags as view,create,edit,delete. */
    private static Map<String, String> flags(JsonNode group) {
        Map<String, String> flags = new HashMap<>();
        group.get("associateRoles").forEach(role -> flags.put(role.get("name").asText(), role.get("canView") + "," + role.get("canCreate") + "," + role.get("canEdit") + "," + role.get("canDelete")));
        return flags;
    }

    private Set<String> grantedRoles(String groupId) throws Exception {
        Set<String> names = new HashSet<>();
        admin("GET", "/" + realm + "/groups/" + groupId + "/role-mappings/realm", null).json().forEach(role -> names.add(role.get("name").asText()));
        return names;
    }

    @Test
    void createGroupGrantsPermissionRolesAndSkipsUnknownOrFlaglessEntries() throws Exception {
        realmWithRoles("", "");
        JsonNode group = createGroup(permission("Sales Report", true, false, true, false),
                permission("Billing", false, false, false, false), permission("Unknown", true, true, true, true));

        assertEquals("Team", group.get("name").asText());
        assertEquals("Sales team", group.get("description").asText());
        assertEquals(Map.of("Sales Report", "true,false,true,false"), flags(group));
        assertEquals(Set.of("Sales Report", "can_view_sales_report", "can_edit_sales_report"), grantedRoles(group.get("id").asText()));

        KeycloakServer.Reply withoutDescription = manager(realm, "POST", path("create-group/assign-permission"), "{\"name\":\"Plain\",\"associateRoles\":[]}");
        assertEquals(200, withoutDescription.status());
        assertFalse(withoutDescription.json().hasNonNull("description"));
    }

    @Test
    void createAndUpdateRefuseCallsWithoutToken() throws Exception {
        realmWithRoles("", "");
        String id = createGroup(permission("Sales Report", true, false, false, false)).get("id").asText();
        String body = "{\"name\":\"Team\",\"associateRoles\":[" + permission("Billing", true, true, true, true) + "]}";

        assertEquals(401, call("POST", path("create-group/assign-permission"), body).status());
        assertEquals(401, call("PUT", path("update-group/" + id + "/assign-permission"), body).status());
        assertEquals(Set.of("Sales Report", "can_view_sales_report"), grantedRoles(id));
    }

    @Test
    void listsRequestedPageOfGroupsWithTotal() throws Exception {
        realmWithRoles("", "{\"name\":\"A\"},{\"name\":\"B\"},{\"name\":\"C\"}");
        KeycloakServer.Reply reply = manager(realm, "GET", path("groups?page=2&size=2"), null);

        assertEquals(200, reply.status());
        assertEquals(1, reply.json().get("groups").size());
        assertEquals(3, reply.json().get("total").asInt());
        assertEquals(2, reply.json().get("page").asInt());
    }

    @Test
    void updateRenamesGroupAndRemovesRoleWhoseFlagsAreAllFalse() throws Exception {
        realmWithRoles("", "");
        String id = createGroup(permission("Sales Report", true, false, true, false), permission("Billing", true, false, false, false)).get("id").asText();

        KeycloakServer.Reply reply = manager(realm, "PUT", path("update-group/" + id + "/assign-permission"),
                "{\"name\":\"Renamed\",\"description\":\"New\",\"associateRoles\":[" + permission("Sales Report", false, false, false, false)
                        + "," + permission("Billing", false, true, false, false) + "]}");

        assertEquals(200, reply.status());
        assertEquals("Renamed", reply.json().get("name").asText());
        assertEquals("New", reply.json().get("description").asText());
        assertEquals(Map.of("Billing", "false,true,false,false"), flags(reply.json()));
        assertEquals(Set.of("Billing", "can_create_billing"), grantedRoles(id));
    }

    @Test
    void readsGroupWithEveryBaseRoleAndUnknownGroupFails() throws Exception {
        realmWithRoles("", "");
        String id = createGroup(permission("Sales Report", true, false, false, true)).get("id").asText();

        KeycloakServer.Reply reply = manager(realm, "GET", path("group/" + id + "/with-permission"), null);

        assertEquals(200, reply.status());
        assertEquals(Map.of("Sales Report", "true,false,false,true", "Billing", "false,false,false,false"), flags(reply.json()));
        assertTrue(manager(realm, "GET", path("group/no-such-group/with-permission"), null).status() >= 400);
    }

    @Test
    void listsBaseRolesWithFlagsFromTheirPermissionComposites() throws Exception {
        realmWithRoles(",\"composite\":true,\"composites\":{\"realm\":[\"can_view_sales_report\",\"can_edit_sales_report\"]}", "");
        KeycloakServer.Reply reply = manager(realm, "GET", path("composite/realm/roles"), null);

        assertEquals(200, reply.status());
        assertEquals(Map.of("Sales Report", "true,false,true,false", "Billing", "false,false,false,false"), flags(reply.json()));
    }
}
