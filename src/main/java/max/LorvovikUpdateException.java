package max;

//	LorvovikUpdateException Class
public class LorvovikUpdateException extends MaxException {
}
