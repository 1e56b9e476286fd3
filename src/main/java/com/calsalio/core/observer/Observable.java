package com.calsalio.core.observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Observable side of the Observer pattern. Observers are notified from a copy of the list and
 * outside the lock, so an observer may add or delete observers while it is notified.
 */
public class Observable {
    private final List<Observer> observers = new ArrayList<Observer>();

    public void addObserver(Observer observer) {
        if (observer == null) return;
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void deleteObserver(Observer observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    public void deleteObservers() {
        synchronized (observers) {
            observers.clear();
        }
    }

    public void notifyObservers(Object data) {
        Observer[] copy;
        synchronized (observers) {
            copy = observers.toArray(new Observer[0]);
        }
        for (Observer observer : copy) {
            observer.update(this, data);
        }
    }
}
