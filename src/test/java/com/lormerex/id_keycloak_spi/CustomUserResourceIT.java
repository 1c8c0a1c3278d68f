package com.lormerex.id_keycloak_spi;

import static com.lormerex.id_keycloak_spi.KeycloakServer.admin;
import static com.lormerex.id_keycloak_spi.KeycloakServer.call;
import static com.lormerex.id_keycloak_spi.KeycloakServer.manager;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(KeycloakServer.class)
class CustomUserResourceIT {

    private static String realm;

    @BeforeAll
    static void users() throws Exception {
        realm = KeycloakServer.createRealm("{\"groups\":[{\"name\":\"Team\"}]}");
        JsonNode profile = admin("GET", "/" + realm + "/users/profile", null).json();
        admin("PUT", "/" + realm + "/users/profile", ((ObjectNode) profile).put("unmanagedAttributePolicy", "ENABLED"));
        user("{\"username\":\"alice\",\"enabled\":true,\"email\":\"alice@example.com\",\"firstName\":\"Alice\",\"groups\":[\"/Team\"],\"attributes\":{\"phone\":[\"5551234\"],\"isActive\":[\"true\"]}}");
        user("{\"username\":\"bob\",\"enabled\":true,\"email\":\"bob@example.com\",\"firstName\":\"Robert\",\"attributes\":{\"nationalId\":[\"NID-777\"],\"isActive\":[\"false\"]}}");
        user("{\"username\":\"carol\",\"enabled\":true,\"email\":\"carol@example.com\",\"firstName\":\"Carol\",\"attributes\":{\"isActive\":[\"true\"]}}");
        user("{\"username\":\"dave\",\"enabled\":true,\"email\":\"dave@example.com\",\"attributes\":{\"userType\":[\"reseller\"],\"isActive\":[\"true\"]}}");
        user("{\"username\":\"eve\",\"email\":\"eve@example.com\",\"enabled\":false}");
        user("{\"username\":\"frank\",\"enabled\":true,\"firstName\":\"Frank\"}");
    }

    private static void user(String representation) throws Exception {
        assertEquals(201, admin("POST", "/" + realm + "/users", representation).status());
    }

    private static JsonNode users(String query) throws Exception {
        KeycloakServer.Reply reply = manager(realm, "GET", "/realms/" + realm + "/custom-resource/users?realmName=" + realm + "&" + query, null);
        assertEquals(200, reply.status());
        return reply.json();
    }

    private static Set<String> usernames(JsonNode list) {
        Set<String> names = new HashSet<>();
        list.get("users").forEach(user -> names.add(user.get("username").asText()));
        return names;
    }

    @Test
    void pagesEnabledUsersWithEmailLeavingOutResellers() throws Exception {
        JsonNode first = users("page=1&size=2");
        JsonNode second = users("page=2&size=2");
        assertEquals(3, first.get("total").asInt());
        assertEquals(2, first.get("users").size());
        assertEquals(1, second.get("users").size());
        Set<String> all = usernames(first);
        all.addAll(usernames(second));
        assertEquals(Set.of("alice", "bob", "carol"), all);

        JsonNode alice = users("page=1&size=10&search=alice").get("users").get(0);
        assertEquals("alice@example.com", alice.get("email").asText());
        assertEquals("Alice", alice.get("firstName").asText());
        assertEquals("[\"Team\"]", alice.get("groupNames").toString());
        assertEquals("[\"5551234\"]", alice.get("attributes").get("phone").toString());
        assertEquals(401, call("GET", "/realms/" + realm + "/custom-resource/users?realmName=" + realm + "&page=1&size=10", null).status());
    }

    @Test
    void searchMatchesFirstNameOrPhoneAndIsActiveFiltersByAttribute() throws Exception {
        JsonNode byFirstName = users("page=1&size=10&search=ROBERT");
        assertEquals(Set.of("bob"), usernames(byFirstName));
        assertEquals(1, byFirstName.get("total").asInt());
        JsonNode byPhone = users("page=1&size=10&search=5551234");
        assertEquals(Set.of("alice"), usernames(byPhone));
        JsonNode aliceAttributes = KeycloakServer.JSON.readTree("{\"phone\":[\"5551234\"],\"isActive\":[\"true\"]}");
        assertEquals(aliceAttributes, byPhone.get("users").get(0).get("attributes"));

        JsonNode active = users("page=1&size=10&isActive=true");
        assertEquals(Set.of("alice", "carol"), usernames(active));
        assertEquals(2, active.get("total").asInt());
        active.get("users").forEach(user -> {
            if (user.get("username").asText().equals("alice")) {
                assertEquals(aliceAttributes, user.get("attributes"));
            }
        });
    }
}
