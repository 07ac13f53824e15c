package com.example.user.kendaigo;

/**
 * Least-squares fit of y = b0 + b1 x + ... + bd x^d, solved from the normal equations by
 * Gauss-Jordan elimination (their matrix is symmetric positive definite: no pivoting needed).
 */
public class PolynomialRegression {
    // coefficients, lowest power first
    private final double[] beta;

    public PolynomialRegression(double[] x, double[] y, int degree) {
        final int n = degree + 1;
        // augmented normal equations: a[i][j] = sum x^(i+j), a[i][n] = sum y x^i
        final double[][] a = new double[n][n + 1];
        for (int k = 0; k < x.length; k++) {
            double xi = 1;
            for (int i = 0; i < n; i++) {
                double xij = xi;
                for (int j = 0; j < n; j++) {
                    a[i][j] += xij;
                    xij *= x[k];
                }
                a[i][n] += xi * y[k];
                xi *= x[k];
            }
        }
        for (int c = 0; c < n; c++) {
            for (int r = 0; r < n; r++) {
                if (r == c) continue;
                final double f = a[r][c] / a[c][c];
                for (int j = c; j <= n; j++) a[r][j] -= f * a[c][j];
            }
        }
        beta = new double[n];
        for (int i = 0; i < n; i++) beta[i] = a[i][n] / a[i][i];
    }

    public double predict(double x) {
        double y = 0;
        for (int i = beta.length - 1; i >= 0; i--) y = y * x + beta[i];
        return y;
    }
}
