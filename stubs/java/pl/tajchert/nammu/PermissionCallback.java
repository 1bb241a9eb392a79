// Stand-in for pl.tajchert.nammu.PermissionCallback of the Nammu permission helper, which no registry serves.
package pl.tajchert.nammu;

public interface PermissionCallback {
    void permissionGranted();

    void permissionRefused();
}
