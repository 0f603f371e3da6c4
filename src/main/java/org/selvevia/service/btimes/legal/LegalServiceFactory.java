/*
 * Builds a legal service for one queue message: it loads a class from this package by name and
 * calls its four-argument constructor through reflection.
 */
package org.selvevia.service.btimes.legal;

import com.rabbitmq.client.Channel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.selvevia.service.btimes.LegalServiceManager;
import org.selvevia.utils.Exceptions;

public class LegalServiceFactory {
    /**
     * className is resolved inside this package, so "X" loads org.selvevia.service.btimes.legal.X.
     * getConstructor finds only public constructors.
     */
    public static AbstractLegalService create(String className, LegalServiceManager context, AtomicBoolean running, AtomicBoolean pending, Channel channel) {
        try {
            String packageName = LegalServiceFactory.class.getPackage().getName();
            Class<?> clazz = Class.forName(packageName + "." + className);
            // The parameter types must match exactly, so each subclass needs a public constructor
            // taking the manager, two AtomicBooleans and a Channel.
            Constructor<?> constructor = clazz.getConstructor(LegalServiceManager.class, AtomicBoolean.class, AtomicBoolean.class, Channel.class);
            Object instance = constructor.newInstance(context, running, pending, channel);
            // A loaded class that is not an AbstractLegalService fails here with an unwrapped
            // ClassCastException.
            return (AbstractLegalService) instance;
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException |
                 InvocationTargetException e) {
            // Reflection failures, including an exception thrown inside the constructor, surface
            // as BusinessException.
            throw new Exceptions.BusinessException(e);
        }
    }
}
