"""The sites and APIs of the stand-in, one module each (see stubs/standin.py)."""
