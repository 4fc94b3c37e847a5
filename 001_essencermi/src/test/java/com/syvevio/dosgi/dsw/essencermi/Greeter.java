package com.syvevio.dosgi.dsw.essencermi;

/** A service interface for the tests; greet("") throws. */
public interface Greeter {

    String greet(String name);

    Greeter IMPL = new Greeter() {
        public String greet(String name) {
            if (name.isEmpty()) {
                throw new IllegalArgumentException("no name");
            }
            return "Hello " + name;
        }
    };
}
