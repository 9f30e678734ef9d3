package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import ru.oblerex.asteriumapp.core.Core;

public class StartTest extends AppTestCase {

    @Test
    public void splashOpensLoginAndDemoLoginOpensMapWithObjects() throws Exception {
        Activity splash = open(SplashActivity.class, new Intent());
        Intent next = nextStarted(splash);
        assertEquals(LoginActivityNew.class.getName(), next.getComponent().getClassName());

        loginDemo();
        await(() -> !Core.getInstance().getObjects().isEmpty());
        assertFalse(Core.getInstance().getObjects().isEmpty());
    }
}
