/*
 * Declares the single teardown call that every banner handle offers its callers.
 */
package tw.alrodor.koji.kakimemo.kuad;

public interface IKuBanner {
	public void terminate();
}
