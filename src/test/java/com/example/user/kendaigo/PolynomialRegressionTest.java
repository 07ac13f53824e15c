package com.example.user.kendaigo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PolynomialRegressionTest {
    @Test
    public void recoversACubicAndTheLeastSquaresLine() {
        // as CameraOverlayView uses it: degree 3 over x = 0..14, evaluated at 14
        final double[] x = new double[15];
        final double[] y = new double[15];
        for (int i = 0; i < 15; i++) {
            x[i] = i;
            y[i] = 2 - 3 * i + 0.5 * i * i - 0.02 * i * i * i;
        }
        final PolynomialRegression cubic = new PolynomialRegression(x, y, 3);
        assertEquals(y[14], cubic.predict(14), 1e-6);
        assertEquals(2 - 3 * 20 + 0.5 * 400 - 0.02 * 8000, cubic.predict(20), 1e-6);

        // points off a line: the fit is the least-squares line y = 1.3 + 0.8 x
        final PolynomialRegression line = new PolynomialRegression(new double[]{0, 1, 2, 3}, new double[]{1, 3, 2, 4}, 1);
        assertEquals(1.3, line.predict(0), 1e-9);
        assertEquals(3.7, line.predict(3), 1e-9);
    }
}
