/*
 * Wraps one EntityManager so callers can run a transaction and close it with try-with-resources.
 * beginTransaction, then persist or delete, then commit, all act on that same manager.
 */
package com.x.base.core.container;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaDelete;

/**
 * One EntityManager, closed with the container.
 */
public class EntityManagerContainer implements AutoCloseable {

    private final EntityManager em;

    public EntityManagerContainer(EntityManager em) {
        this.em = em;
    }

    /**
     * clazz does not choose anything here: every call returns the same manager.
     */
    public EntityManager get(Class<?> clazz) {
        return em;
    }

    public void beginTransaction(Class<?> clazz) {
        em.getTransaction().begin();
    }

    public void persist(Object o) {
        em.persist(o);
    }

    /** Deletes the rows of clazz whose ids are given, in the current transaction. */
    public <T> void delete(Class<T> clazz, List<String> ids) {
        // Builds "delete where id in ids" and runs it at once, so an open transaction is needed.
        CriteriaDelete<T> cd = em.getCriteriaBuilder().createCriteriaDelete(clazz);
        cd.where(cd.from(clazz).get("id").in(ids));
        em.createQuery(cd).executeUpdate();
    }

    public void commit() {
        em.getTransaction().commit();
    }

    @Override
    public void close() {
        // Rolls back a transaction left open by an exception before commit, so its work is
        // discarded before the manager closes.
        if (em.getTransaction().isActive()) {
            em.getTransaction().rollback();
        }
        em.close();
    }
}
