package com.VelleNo.daltalin.stubs;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The back-end stand-in for one test: its records in a fresh temporary folder (written beforehand from
 * the given JSON, if any), started on GDBackEndStub.PORT before the test unless told not to, stopped after.
 */
public class GDBackEndRule extends ExternalResource {

    final TemporaryFolder folder = new TemporaryFolder();
    final String records;
    final boolean started;
    GDBackEndStub stub;

    public GDBackEndRule() {
        this(null, true);
    }

    public GDBackEndRule(String records, boolean started) {
        this.records = records;
        this.started = started;
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return folder.apply(super.apply(base, description), description);
    }

    @Override
    protected void before() throws IOException {
        if (records != null)
            Files.writeString(store(), records);
        if (started)
            start();
    }

    @Override
    protected void after() {
        stop();
    }

    public Path store() {
        return folder.getRoot().toPath().resolve("records.json");
    }

    public GDBackEndStub stub() {
        return stub;
    }

    /** Starts the stand-in (again) on the same records. */
    public void start() throws IOException {
        stub = GDBackEndStub.start(GDBackEndStub.PORT, store());
    }

    public void stop() {
        if (stub != null)
            stub.stop();
        stub = null;
    }
}
