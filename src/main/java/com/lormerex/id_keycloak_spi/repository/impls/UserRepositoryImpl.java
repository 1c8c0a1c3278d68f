/*
 * Lists one page of users by running a native PostgreSQL query through Keycloak's JPA
 * EntityManager, then a second query with the same filters for the total. The page query returns
 * one row per user, with that user's attributes and group names folded into JSON arrays. Each row
 * is read by column position, and Jackson parses the JSON into an attribute map and a
 * de-duplicated group list. The users are then wrapped with the page, size and total. Optional
 * search, isActive and realmName filters become named parameters in both queries.
 */
package com.lormerex.id_keycloak_spi.repository.impls;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lormerex.id_keycloak_spi.model.FilterDomainModel;
import com.lormerex.id_keycloak_spi.model.UserDomainModel;
import com.lormerex.id_keycloak_spi.model.UserListDomainModel;
import com.lormerex.id_keycloak_spi.repository.UserRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;

@Slf4j
@AllArgsConstructor
public class UserRepositoryImpl implements UserRepository {

    private final KeycloakSession session;

    @Override
    public UserListDomainModel fetchUsers(Integer page, Integer size, FilterDomainModel filterDomainModel) throws JsonProcessingException {
        // The JSONB_AGG, JSON_AGG and JSON_BUILD_OBJECT functions tie both queries to PostgreSQL.
        EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();

        // Takes enabled users that have an email, minus any user with the attribute userType =
        // reseller. The attribute and group joins multiply rows, so each aggregate can repeat
        // entries: attribute rows are de-duplicated by their id here, groups below.
        StringBuilder queryStr = new StringBuilder(
                "SELECT ue.*, JSONB_AGG(DISTINCT JSONB_BUILD_OBJECT('id', ua.id, 'name', ua.name, 'value', ua.value)) AS attributes, " +
                        "JSON_AGG(JSON_BUILD_OBJECT('name', kg.name)) AS groups " +
                        "FROM user_entity ue " +
                        "LEFT JOIN user_attribute ua ON ua.user_id = ue.id " +
                        "LEFT JOIN user_group_membership ugm ON ugm.user_id = ue.id " +
                        "LEFT JOIN keycloak_group kg ON kg.id = ugm.group_id " +
                        "INNER JOIN realm r on ue.realm_id = r.id " +
                        "WHERE ue.enabled = true and ue.email is not null  " +
                        "AND NOT EXISTS (\n" +
                        "        SELECT 1 \n" +
                        "        FROM user_attribute ua2 \n" +
                        "        WHERE ua2.user_id = ue.id \n" +
                        "            AND ua2.name = 'userType' \n" +
                        "            AND ua2.value = 'reseller'\n" +
                        "    ) "
        );

        // Each filter adds its condition and its named parameter together, so the query text and
        // the bound parameters stay in step.
        List<String> conditions = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();

        // Search filter
        if (filterDomainModel.getSearch() != null && !filterDomainModel.getSearch().isEmpty()) {
            // Lowercasing and wrapping in percent signs give a case-insensitive substring match:
            // Ann becomes %ann%, which matches a username JoAnna.
            String searchTerm = "%" + filterDomainModel.getSearch().toLowerCase() + "%";
            // Phone and nationalId are matched in a subquery, so every attribute row of a matched
            // user is kept.
            conditions.add(
                    "(LOWER(ue.email) LIKE :search " +
                            "OR LOWER(ue.username) LIKE :search " +
                            "OR LOWER(ue.first_name) LIKE :search " +
                            "OR EXISTS (SELECT 1 FROM user_attribute ua3 WHERE ua3.user_id = ue.id " +
                            "AND ua3.name IN ('phone', 'nationalId') AND LOWER(ua3.value) LIKE :search))"
            );
            params.put("search", searchTerm);
        }

        // isActive filter
        if (filterDomainModel.getIsActive() != null) {
            // Matched in a subquery, so a matched user keeps all of its attribute rows.
            conditions.add(
                    "EXISTS (SELECT 1 FROM user_attribute ua4 WHERE ua4.user_id = ue.id AND ua4.name = 'isActive' AND ua4.value = :isActive)"
            );
            params.put("isActive", filterDomainModel.getIsActive());
        }

        // Without a realmName, users from every realm are listed.
        if (filterDomainModel.getRealmName() != null) {
            conditions.add("r.name = :realmName");
            params.put("realmName", filterDomainModel.getRealmName());
        }

        // The base text already ends inside a WHERE clause, so extra conditions join with AND.
        if (!conditions.isEmpty()) {
            queryStr.append(" AND ").append(String.join(" AND ", conditions));
        }

        // Grouping by the primary key collapses the joined rows to one per user. PostgreSQL then
        // allows ue.* in the select list, because those columns depend on the grouped key.
        queryStr.append(" GROUP BY ue.id ");

        // Sorting
        queryStr.append(" ORDER BY ue.created_timestamp DESC");

        // Pagination
        queryStr.append(" LIMIT :limit OFFSET :offset");

        Query query = em.createNativeQuery(queryStr.toString());
        params.forEach(query::setParameter);
        query.setParameter("limit", size);
        // Page is 1-based: page 3 with size 20 skips 40 users.
        query.setParameter("offset", (page - 1) * size);

        // Each row holds the user_entity columns followed by the attributes and groups aggregates.
        List<Object[]> results = query.getResultList();
        List<UserDomainModel> users = new ArrayList<>();

        // Query to get the total count
        StringBuilder countQueryStr = new StringBuilder(
                "SELECT COUNT(DISTINCT ue.id) FROM user_entity ue " +
                        "LEFT JOIN user_attribute ua ON ua.user_id = ue.id " +
                        "INNER JOIN realm r ON ue.realm_id = r.id " +
                        "WHERE ue.enabled = true and ue.email is not null  " +
                        "AND NOT EXISTS (\n" +
                        "        SELECT 1 \n" +
                        "        FROM user_attribute ua2 \n" +
                        "        WHERE ua2.user_id = ue.id \n" +
                        "            AND ua2.name = 'userType' \n" +
                        "            AND ua2.value = 'reseller'\n" +
                        "    ) "
        );

        // The count repeats every filter with its own conditions and parameters, so any filter
        // change must be made in both places or total will disagree with the pages. It leaves out
        // the group joins and counts distinct ids because the attribute join repeats each user.
        List<String> countConditions = new ArrayList<>();
        Map<String, Object> countParams = new HashMap<>();

        if (filterDomainModel.getSearch() != null && !filterDomainModel.getSearch().isEmpty()) {
            String searchTerm = "%" + filterDomainModel.getSearch().toLowerCase() + "%";
            countConditions.add(
                    "(LOWER(ue.email) LIKE :search " +
                            "OR LOWER(ue.username) LIKE :search " +
                            "OR LOWER(ue.first_name) LIKE :search " +
                            "OR EXISTS (SELECT 1 FROM user_attribute ua3 WHERE ua3.user_id = ue.id " +
                            "AND ua3.name IN ('phone', 'nationalId') AND LOWER(ua3.value) LIKE :search))"
            );
            countParams.put("search", searchTerm);
        }

        if (filterDomainModel.getIsActive() != null) {
            countConditions.add(
                    "EXISTS (SELECT 1 FROM user_attribute ua4 WHERE ua4.user_id = ue.id AND ua4.name = 'isActive' AND ua4.value = :isActive)"
            );
            countParams.put("isActive", filterDomainModel.getIsActive());
        }

        if (filterDomainModel.getRealmName() != null) {
            countConditions.add("r.name = :realmName");
            countParams.put("realmName", filterDomainModel.getRealmName());
        }

        if (!countConditions.isEmpty()) {
            countQueryStr.append(" AND ").append(String.join(" AND ", countConditions));
        }

        Query countQuery = em.createNativeQuery(countQueryStr.toString());
        countParams.forEach(countQuery::setParameter);
        // Whatever numeric type the driver returns for COUNT is widened through Number to a long.
        Long totalCount = ((Number) countQuery.getSingleResult()).longValue();

        for (Object[] result : results) {
            // Positions assume ue.* expands to thirteen user_entity columns, with id at 0, email
            // at 1, first_name at 6 and username at 9. That puts the aggregates at 13 and 14, and
            // changing the table's columns or the select list shifts every index.
            String userId = (String) result[0];
            String email = (String) result[1];
            String username = (String) result[9];
            String firstName = (String) result[6];
            // toString yields the JSON text whatever JDBC type the driver returns for the
            // aggregate.
            String attributesJson = Optional.ofNullable(result[13]).map(Object::toString).orElse(null);
            String groupsJson = Optional.ofNullable(result[14]).map(Object::toString).orElse(null);

            ObjectMapper objectMapper = new ObjectMapper();
            Map<String, List<String>> attributes = new HashMap<>();
            Set<String> uniqueGroups = new HashSet<>();

            if (attributesJson != null) {
                // A user without attributes still yields one object whose fields are null from the
                // left join, and the null-name check skips it. Values sharing a name gather into
                // one list: two phone rows map phone to both numbers.
                List<Map<String, String>> attributeList = objectMapper.readValue(attributesJson, new TypeReference<List<Map<String, String>>>() {});
                for (Map<String, String> attribute : attributeList) {
                    String name = attribute.get("name");
                    String value = attribute.get("value");
                    if (name != null) {
                        attributes.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                    }
                }
            }

            if (groupsJson != null) {
                // The groups aggregate is not distinct, and the attribute join repeats it: three
                // attribute rows and two groups yield six entries, which the set reduces to two. A
                // user with no group yields one null name, which is skipped.
                List<Map<String, String>> groupList = objectMapper.readValue(groupsJson, new TypeReference<List<Map<String, String>>>() {});
                for (Map<String, String> group : groupList) {
                    if (group.containsKey("name") && group.get("name") != null) {
                        uniqueGroups.add(group.get("name"));
                    }
                }
            }

            // Copying from a HashSet leaves the order of group names unspecified.
            List<String> groups = new ArrayList<>(uniqueGroups);

            UserDomainModel userDomainModel = UserDomainModel.builder()
                    .userId(userId)
                    .username(username)
                    .email(email)
                    .firstName(firstName)
                    .attributes(attributes)
                    .groupNames(groups)
                    .build();

            users.add(userDomainModel);
        }

        // Page and size are returned as requested, while total counts every matching user across
        // all pages.
        return UserListDomainModel.builder()
                .page(page)
                .size(size)
                .total(totalCount)
                .users(users)
                .build();
    }
}
