/*
 * Keeps one lazily built EntityManagerFactory for the whole program and wraps a fresh
 * EntityManager in a container on each request.
 */
package com.x.base.core.container.factory;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import com.x.base.core.container.EntityManagerContainer;

/**
 * Hands out containers from the one EntityManagerFactory of the program, opened on first use.
 */
public class EntityManagerContainerFactory {

    private static EntityManagerContainerFactory instance;

    private final EntityManagerFactory entityManagerFactory;

    private EntityManagerContainerFactory() {
        // Opens the persistence unit named "auditlog", which connects to the database.
        entityManagerFactory = Persistence.createEntityManagerFactory("auditlog");
    }

    /**
     * Synchronized so concurrent first calls still build only one factory.
     */
    public static synchronized EntityManagerContainerFactory instance() {
        if (instance == null) {
            instance = new EntityManagerContainerFactory();
        }
        return instance;
    }

    /**
     * Each call opens a new manager, which the caller must close through the container.
     */
    public EntityManagerContainer create() {
        return new EntityManagerContainer(entityManagerFactory.createEntityManager());
    }
}
